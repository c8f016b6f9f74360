/*
 * Holds include and exclude property names plus comparators and predicates, each keyed by a
 * string. Every constructor funnels into the Set-based four-argument one, which turns null or
 * empty input into null and stores defensive, unmodifiable copies. combine merges another
 * definition into a new instance without changing either source, with the argument's entries added
 * to this one's and winning on key clashes.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.ArrayUtilsEx;

public class TransiencyDefinition implements Serializable {

  public static final String ANY_SIMPLE_PROPERTY = "*";

  private static final long serialVersionUID = -6400705065013679560L;

  /**
   * Null or non-empty; the main constructor never stores an empty collection in any of the four
   * fields.
   */
  private final Set<String> includeProperties;
  private final Set<String> excludeProperties;
  private final Map<String, Comparator<Object>> sortCollections;
  private final Map<String, Predicate> filterCollections;

  public TransiencyDefinition(String[] includeProperties, String[] excludeProperties) {
      this(includeProperties, excludeProperties, null, null);
  }

  public TransiencyDefinition(Set<String> includeProperties, Set<String> excludeProperties) {
      this(includeProperties, excludeProperties, null, null);
  }

  /**
   * Zero-length arrays are treated like null before delegating.
   */
  public TransiencyDefinition(String[] includeProperties, String[] excludeProperties, Map<String, Comparator<Object>> sortCollections) {
      this(
              includeProperties != null && includeProperties.length != 0 ? ArrayUtilsEx.asSet(includeProperties) : null,
              excludeProperties != null && excludeProperties.length != 0 ? ArrayUtilsEx.asSet(excludeProperties) : null,
              sortCollections,
              null
              );
  }

  public TransiencyDefinition(String[] includeProperties, String[] excludeProperties, Map<String, Comparator<Object>> sortCollections, Map<String, Predicate> filterCollections) {
      this(
              includeProperties != null && includeProperties.length != 0 ? ArrayUtilsEx.asSet(includeProperties) : null,
              excludeProperties != null && excludeProperties.length != 0 ? ArrayUtilsEx.asSet(excludeProperties) : null,
              sortCollections,
              filterCollections
              );
  }

  public TransiencyDefinition(Set<String> includeProperties, Set<String> excludeProperties, Map<String, Comparator<Object>> sortCollections) {
      this(includeProperties, excludeProperties, sortCollections, null);
  }

  public TransiencyDefinition(Set<String> includeProperties, Set<String> excludeProperties, Map<String, Comparator<Object>> sortCollections, Map<String, Predicate> filterCollections) {
      // The copies make later changes to the caller's sets and maps invisible here; the comparator
      // and predicate objects themselves are shared.
      this.includeProperties = includeProperties != null && !includeProperties.isEmpty() ? Collections.unmodifiableSet(new HashSet<String>(includeProperties)) : null;
      this.excludeProperties = excludeProperties != null && !excludeProperties.isEmpty() ? Collections.unmodifiableSet(new HashSet<String>(excludeProperties)) : null;
      this.sortCollections = sortCollections != null && !sortCollections.isEmpty() ? Collections.unmodifiableMap(new HashMap<String, Comparator<Object>>(sortCollections)) : null;
      this.filterCollections = filterCollections != null && !filterCollections.isEmpty() ? Collections.unmodifiableMap(new HashMap<String, Predicate>(filterCollections)) : null;
  }

  public final Set<String> getIncludeProperties() {
      return includeProperties;
  }

  public final Set<String> getExcludeProperties() {
      return excludeProperties;
  }

  public final Map<String, Comparator<Object>> getSortCollections() {
      return sortCollections;
  }

  public final Map<String, Predicate> getFilterCollections() {
      return filterCollections;
  }

  public final TransiencyDefinition combine(TransiencyDefinition transiencyDefinition) {
      Validate.notNull(transiencyDefinition);
      // A mutable copy is made only when both sides have values, because then addAll or putAll
      // must write into it; otherwise the stored unmodifiable set or map is reused and never
      // written to.
      Set<String> includeProperties =
              this.includeProperties != null && transiencyDefinition.includeProperties != null ?
                      new HashSet<String>(this.includeProperties) :
                          this.includeProperties;
                      Set<String> excludeProperties =
                              this.excludeProperties != null && transiencyDefinition.excludeProperties != null ?
                                      new HashSet<String>(this.excludeProperties) :
                                          this.excludeProperties;
                              Map<String, Comparator<Object>> sortCollections =
                                      this.sortCollections != null && transiencyDefinition.sortCollections != null ?
                                              new HashMap<String, Comparator<Object>>(this.sortCollections) :
                                                  this.sortCollections;
                                      Map<String, Predicate> filterCollections =
                                              this.filterCollections != null && transiencyDefinition.filterCollections != null ?
                                                      new HashMap<String, Predicate>(this.filterCollections) :
                                                          this.filterCollections;
                                      if (transiencyDefinition.includeProperties != null) {
                                          if (includeProperties != null) {
                                              // Example: {a} combined with {b} gives {a, b}; null
                                              // combined with {b} takes the argument's set as is.
                                              includeProperties.addAll(transiencyDefinition.includeProperties);
                                          } else {
                                              includeProperties = transiencyDefinition.includeProperties;
                                          }
                                      }
              if (transiencyDefinition.excludeProperties != null) {
                  if (excludeProperties != null) {
                      excludeProperties.addAll(transiencyDefinition.excludeProperties);
                  } else {
                      excludeProperties = transiencyDefinition.excludeProperties;
                  }
              }
              if (transiencyDefinition.sortCollections != null) {
                  if (sortCollections != null) {
                      // On a clashing key the argument's entry replaces this one's: {x: c1}
                      // combined with {x: c2, y: c3} gives {x: c2, y: c3}.
                      sortCollections.putAll(transiencyDefinition.sortCollections);
                  } else {
                      sortCollections = transiencyDefinition.sortCollections;
                  }
              }
              if (transiencyDefinition.filterCollections != null) {
                  if (filterCollections != null) {
                      filterCollections.putAll(transiencyDefinition.filterCollections);
                  } else {
                      filterCollections = transiencyDefinition.filterCollections;
                  }
              }
              // The constructor copies again, so the result shares no sets or maps with either
              // source.
              return new TransiencyDefinition(includeProperties, excludeProperties, sortCollections, filterCollections);
  }

}
