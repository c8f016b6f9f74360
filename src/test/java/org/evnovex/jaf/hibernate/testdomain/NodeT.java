/*
 * Adds parentId and childIds, each annotated with the Node property it stands for. childIds starts
 * as an empty HashSet, so callers can add to it without a null check, while parentId stays null
 * for a root.
 */
package org.evnovex.jaf.hibernate.testdomain;

import java.util.HashSet;
import java.util.Set;

import org.evnovex.jaf.persistence.annotation.CollectionName;
import org.evnovex.jaf.persistence.annotation.RelationName;

/**
 * Transient form of {@link Node}: parent and children given as ids.
 */
public class NodeT extends Node {
	private static final long serialVersionUID = 1L;

	@RelationName("parent")
	private Long parentId;
	@CollectionName("children")
	private Set<Long> childIds = new HashSet<Long>();

	public Long getParentId() { return parentId; }
	public void setParentId(Long parentId) { this.parentId = parentId; }
	public Set<Long> getChildIds() { return childIds; }
	public void setChildIds(Set<Long> childIds) { this.childIds = childIds; }
}
