package org.evnovex.jaf.persistence;

import java.io.Serializable;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.Validate;

/**
 * Predicate based list search data container.
 * 
 */
public class PredicateListSearchData<ID extends Serializable, T extends Entity<ID>>
		extends ListSearchData<ID> {

	private static final long serialVersionUID = 6437979593683873592L;

	private Predicate predicate;

	/**
	 * Indirect constructor with predicate only.
	 * 
	 * @param predicate
	 *            The predicate to set.
	 */
	public PredicateListSearchData(Predicate predicate) {
		// All the shorter constructors pass null for any missing value and false for adjustOffset.
		this(predicate, null, null, null, null, false);
	}

	/**
	 * Indirect constructor with predicate and data order.
	 * 
	 * @param predicate
	 *            The predicate to set.
	 * @param dataOrder
	 *            The data order to set.
	 */
	public PredicateListSearchData(Predicate predicate, DataOrder dataOrder) {
		this(predicate, dataOrder, null, null, null, false);
	}

	/**
	 * Indirect constructor with predicate, data order, offset and limit.
	 * 
	 * @param predicate
	 *            The predicate to set.
	 * @param dataOrder
	 *            The data order for search result ordering.
	 * @param offset
	 *            The zero based index of the first item within all items of the
	 *            list search result.
	 * @param limit
	 *            The maximum count of items to list.
	 */
	public PredicateListSearchData(Predicate predicate, DataOrder dataOrder,
			Integer offset, Integer limit) {
		this(predicate, dataOrder, offset, limit, null, false);
	}

	/**
	 * Indirect constructor with predicate, data order, offset, limit and
	 * current list item id.
	 * 
	 * @param predicate
	 *            The predicate to set.
	 * @param dataOrder
	 *            The data order for search result ordering.
	 * @param offset
	 *            The zero based index of the first item within all items of the
	 *            list search result.
	 * @param limit
	 *            The maximum count of items to list.
	 * @param currentEntityId
	 *            The current entity ID. It's determined if it's contained in
	 *            the requested range of items and posted along with the search
	 *            result in case.
	 */
	public PredicateListSearchData(Predicate predicate, DataOrder dataOrder,
			Integer offset, Integer limit, ID currentEntityId) {
		this(predicate, dataOrder, offset, limit, currentEntityId, false);
	}

	/**
	 * Indirect constructor with predicate, data order, offset, limit and
	 * <code>adjustOffset</code> flag.
	 * 
	 * @param predicate
	 *            The predicate to set.
	 * @param dataOrder
	 *            The data order for search result ordering.
	 * @param offset
	 *            The zero based index of the first item within all items of the
	 *            list search result.
	 * @param limit
	 *            The maximum count of items to list.
	 * @param adjustOffset
	 *            The flag indicating if an offset to list should be adjusted to
	 *            an integral multiple of the page size, if it does not fit or
	 *            does not match an integral multiple.
	 */
	public PredicateListSearchData(Predicate predicate, DataOrder dataOrder,
			Integer offset, Integer limit, boolean adjustOffset) {
		this(predicate, dataOrder, offset, limit, null, adjustOffset);
	}

	/**
	 * Main constructor with predicate, data order, offset, limit, current list
	 * item id and <code>adjustOffset</code> flag.
	 * 
	 * @param predicate
	 *            The predicate to set.
	 * @param dataOrder
	 *            The data order for search result ordering.
	 * @param offset
	 *            The zero based index of the first item within all items of the
	 *            list search result.
	 * @param limit
	 *            The maximum count of items to list.
	 * @param currentEntityId
	 *            The current entity ID. It's determined if it's contained in
	 *            the requested range of items and posted along with the search
	 *            result in case.
	 * @param adjustOffset
	 *            The flag indicating if an offset to list should be adjusted to
	 *            an integral multiple of the page size, if it does not fit or
	 *            does not match an integral multiple.
	 */
	public PredicateListSearchData(Predicate predicate, DataOrder dataOrder,
			Integer offset, Integer limit, ID currentEntityId,
			boolean adjustOffset) {
		// The range checks on offset and limit happen in the superclass before the predicate is
		// checked. A null predicate is rejected because listEntities evaluates it without a null
		// check.
		super(dataOrder, offset, limit, currentEntityId, adjustOffset);
		Validate.notNull(predicate);
		this.predicate = predicate;
	}

	/**
	 * @return the predicate
	 */
	public final Predicate getPredicate() {
		return this.predicate;
	}

	/**
	 * Creates a <code>PredicateListSearchData</code> by the specified
	 * predicate and non predicate based list search data.
	 * 
	 * @param predicate
	 *            The predicate to set.
	 * @param patternListSearchData
	 *            List search data to use as non predicate based source.
	 * @return Created predicate based list search data object derived from
	 *         <code>patternListSearchData</code>.
	 */
	public static <ID extends Serializable, T extends Entity<ID>> PredicateListSearchData<ID, T> valueOf(
			Predicate predicate, PatternListSearchData<ID, T> patternListSearchData) {
		// Copies every non-predicate field of the pattern data, so only the filter mechanism
		// differs.
		Validate.notNull(predicate);
		Validate.notNull(patternListSearchData);
		return new PredicateListSearchData<ID, T>(predicate,
				patternListSearchData.getDataOrder(), patternListSearchData
						.getOffset(), patternListSearchData.getLimit(),
				patternListSearchData.getCurrentItemId(),
				patternListSearchData.isAdjustOffset());
	}
}
