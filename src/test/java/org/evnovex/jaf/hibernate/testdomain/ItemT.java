package org.evnovex.jaf.hibernate.testdomain;

import org.evnovex.jaf.persistence.annotation.RelationName;

/**
 * Transient form of {@link Item}: its node given as an id.
 */
public class ItemT extends Item {
	private static final long serialVersionUID = 1L;

	/**
	 * Names the node relation of Item that this id stands for.
	 */
	@RelationName("node")
	private Long nodeId;

	public Long getNodeId() { return nodeId; }
	public void setNodeId(Long nodeId) { this.nodeId = nodeId; }
}
