/*
 * Immutable list search parameters that add an example entity, the pattern, to ListSearchData. The
 * shorter constructors fill omitted arguments with null for order, offset, limit and current id
 * and false for adjustOffset, and all of them lead into the last constructor.
 */
package org.evnovex.jaf.persistence;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

public class PatternListSearchData<ID extends Serializable, T extends Entity<ID>> extends ListSearchData<ID> {

	private static final long serialVersionUID = -5199195504635095175L;

	private T pattern;
	
	public PatternListSearchData(final T pattern) {
		this(pattern, null, null, null, null, false);
	}
	
	public PatternListSearchData(final T pattern, final DataOrder dataOrder) {
		this(pattern, dataOrder, null, null, null, false);
	}
	
	public PatternListSearchData(final T pattern, final DataOrder dataOrder, final Integer offset, final Integer limit) {
		this(pattern, dataOrder, offset, limit, null, false);
	}
	
	/**
	 * Takes a current entity id without an offset or a limit, so both of those stay null.
	 */
	public PatternListSearchData(final T pattern, final DataOrder dataOrder, final ID currentEntityId) {
		this(pattern, dataOrder, null, null, currentEntityId, false);
	}
	
	public PatternListSearchData(
			final T pattern, 
			final DataOrder dataOrder, 
			final Integer offset, 
			final Integer limit, 
			final ID currentEntityId) {
		this(pattern, dataOrder, offset, limit, currentEntityId, false);
	}
	
	public PatternListSearchData(
			final T pattern, 
			final DataOrder dataOrder, 
			final Integer offset, 
			final Integer limit, 
			final boolean adjustOffset) {
		this(pattern, dataOrder, offset, limit, null, adjustOffset);
	}
	
	/**
	 * The pattern is checked only after the super call, which Java requires to come first; a null
	 * pattern makes Validate.notNull throw IllegalArgumentException.
	 */
	public PatternListSearchData(
			final T pattern, 
			final DataOrder dataOrder, 
			final Integer offset, 
			final Integer limit, 
			final ID currentEntityId, 
			final boolean adjustOffset) {
		super(dataOrder, offset, limit, currentEntityId, adjustOffset);
		Validate.notNull(pattern);
		this.pattern = pattern;
	}
	
	public final T getPattern() {
		return pattern;
	}
	
}
