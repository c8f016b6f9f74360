/*
 * Tree entity of the tests, in which each node points at its parent (null for a root) and the
 * children set is the other side of that link. NodeT carries the same links as ids. The
 * data-manager tests list children by parent.id and judge item uniqueness through a node's parent
 * name.
 */
package org.evnovex.jaf.hibernate.testdomain;

import java.sql.Timestamp;
import java.util.Set;

import org.evnovex.jaf.persistence.AbstractVersionableEntityLong;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * A host's tree entity (test only): children are mapped inverse and, as Hibernate fills them, not
 * initialized here.
 */
@TransientType(NodeT.class)
public class Node extends AbstractVersionableEntityLong {
	private static final long serialVersionUID = 1L;

	private Long id;
	private Timestamp version;
	private String name;
	private Node parent;
	private Set<Node> children;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public Timestamp getVersion() { return version; }
	public void setVersion(Timestamp version) { this.version = version; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Node getParent() { return parent; }
	public void setParent(Node parent) { this.parent = parent; }
	public Set<Node> getChildren() { return children; }
	public void setChildren(Set<Node> children) { this.children = children; }
}
