/*
 * Holds the DAO interfaces, DAO implementations and BO implementations for Node and Item. All of
 * their behavior is inherited: each DAO implementation passes its entity class to the base
 * constructor, and each BO binds the id, entity, transient and DAO types. The private constructor
 * keeps the holder from being instantiated.
 */
package org.evnovex.jaf.hibernate.testdomain;

import org.evnovex.jaf.hibernate.AbstractHibernateBO;
import org.evnovex.jaf.hibernate.AbstractHibernateDAO;
import org.evnovex.jaf.hibernate.HibernateDAO;

/**
 * The host's DAOs and BOs of the test entities (beans of test-context.xml).
 */
public final class TestDAOs {

	private TestDAOs() {
	}

	public interface NodeDAO extends HibernateDAO<Long, Node> {
	}

	public interface ItemDAO extends HibernateDAO<Long, Item> {
	}

	public static class NodeDAOImpl extends AbstractHibernateDAO<Long, Node> implements NodeDAO {
		public NodeDAOImpl() { super(Node.class); }
	}

	public static class ItemDAOImpl extends AbstractHibernateDAO<Long, Item> implements ItemDAO {
		public ItemDAOImpl() { super(Item.class); }
	}

	public static class NodeBOImpl extends AbstractHibernateBO<Long, Node, NodeT, NodeDAO> {
	}

	public static class ItemBOImpl extends AbstractHibernateBO<Long, Item, ItemT, ItemDAO> {
	}
}
