package org.evnovex.jaf.persistence;

import java.io.Serializable;

import org.apache.commons.collections.Predicate;

/**
 * Value object providing predicate based list search data to a stack of layers.
 * 
 */
public class PredicateListSearchDataPOJO<ID extends Serializable, T extends Entity<ID>>
		extends ListSearchDataPOJO<ID> {

	private static final long serialVersionUID = 7280128935358771495L;

	private Predicate predicate;

	/**
	 * @return The predicate.
	 */
	public Predicate getPredicate() {
		return this.predicate;
	}

	/**
	 * @param predicate
	 *            The predicate.
	 */
	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}

	/**
	 * Translates this POJO object to a {@link PredicateListSearchData}
	 * instance.
	 * 
	 * @return Predicate based list search data instance translated from POJO
	 *         object.
	 */
	
	public PredicateListSearchData<ID, T> toPredicateListSearchData() {
		// The predicate is required, matching the non-null rule of PredicateListSearchData. A POJO
		// that is still unset fails here instead of later during the search.
		if (this.predicate == null) {
			throw new IllegalStateException();
		}
		return new PredicateListSearchData<ID, T>(this.predicate, DataOrderPOJO
				.toDataOrder(this.getDataOrderPOJOs()), this.getOffset(), this
				.getLimit(), this.getCurrentItemId(), this.isAdjustOffset());
	}
}
