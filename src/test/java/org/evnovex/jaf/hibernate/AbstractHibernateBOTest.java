/*
 * Checks HibernateBO create, read, update and delete on transient copies of the test domain
 * against HSQLDB, with the beans injected by the Spring runner. Relations and collections of a
 * transient copy are given as ids, and TransiencyDefinition and PersistencyDefinition choose which
 * properties are read or written. Stale Timestamp versions must fail updates and deletes. The
 * second test covers a relation given as a transient, a children set that Node does not create,
 * and the lazy proxy returned by a plain Hibernate session.
 */
package org.evnovex.jaf.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.evnovex.jaf.hibernate.testdomain.Item;
import org.evnovex.jaf.hibernate.testdomain.ItemT;
import org.evnovex.jaf.hibernate.testdomain.Node;
import org.evnovex.jaf.hibernate.testdomain.NodeT;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.exception.OutdatedEntityVersionException;
import org.evnovex.jaf.spring.BeanNameRegistry;
import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Job: CRUD on transient copies through the BOs of the example context (HSQLDB).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:org/evnovex/jaf/hibernate/testdomain/test-context.xml")
public class AbstractHibernateBOTest {

	@Autowired
	private HibernateBO<Long, Node, NodeT> nodeBO;
	@Autowired
	private HibernateBO<Long, Item, ItemT> itemBO;
	@Autowired
	private HibernateDataManager dataManager;
	@Autowired
	private BeanNameRegistry beanNameRegistry;

	static NodeT node(String name, Long parentId) {
		NodeT node = new NodeT();
		node.setName(name);
		node.setParentId(parentId);
		return node;
	}

	/**
	 * A one-entry map from Node.class to a TransiencyDefinition with these properties, for example
	 * "*" and "childIds" to include the child ids.
	 */
	static Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> include(String... properties) {
		return Collections.<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>singletonMap(
				Node.class, new TransiencyDefinition(properties, null));
	}

	@Test
	public void crudOnTransients() {
		Long rootId = nodeBO.insertTransient(node("root", null), null);
		Long aId = nodeBO.insertTransient(node("a", rootId), null);
		Long bId = nodeBO.insertTransient(node("b", rootId), null);

		// collections and relations come as ids
		NodeT root = nodeBO.getTransientById(rootId, include("*", "childIds"));
		assertEquals(new HashSet<Long>(Arrays.asList(aId, bId)), root.getChildIds());
		assertEquals(rootId, nodeBO.getTransientById(aId, null).getParentId());
		root.setChildIds(new HashSet<Long>(Arrays.asList(aId)));
		// Writing childIds as only a detaches b, so b's parent id becomes null.
		nodeBO.updateTransient(root, new PersistencyDefinition<NodeT>(new String[] {"*", "childIds"}, null));
		assertNull(nodeBO.getTransientById(bId, null).getParentId());

		ItemT item = new ItemT();
		item.setName("i");
		item.setNodeId(aId);
		Long itemId = itemBO.insertTransient(item, null);
		item = itemBO.getTransientById(itemId, null);
		assertEquals(aId, item.getNodeId());
		item.setName("j");
		item.setNodeId(bId);
		itemBO.updateTransient(item, null);
		ItemT updated = itemBO.getTransientById(itemId, null);
		assertEquals("j", updated.getName());
		assertEquals(bId, updated.getNodeId());

		// optimistic version check
		item.setVersion(new Timestamp(1));
		try {
			itemBO.updateTransient(item, null);
			fail();
		} catch (OutdatedEntityVersionException expected) {
		}
		try {
			itemBO.deleteTransientById(itemId, new Timestamp(1));
			fail();
		} catch (OutdatedEntityVersionException expected) {
		}

		// persist inserts a new one and updates an existing one
		ItemT other = new ItemT();
		other.setName("o");
		// persistTransient inserts an entity without an id and updates one that has an id,
		// returning the same id.
		Long otherId = itemBO.persistTransient(other, null);
		updated.setName("k");
		assertEquals(itemId, itemBO.persistTransient(updated, null));
		assertEquals("k", itemBO.getTransientById(itemId, null).getName());

		// Delete returns true with the current version. The second delete of root below returns
		// false because the row is already gone.
		assertTrue(itemBO.deleteTransientById(itemId, itemBO.getTransientById(itemId, null).getVersion()));
		itemBO.deleteTransients(Arrays.asList(itemBO.getTransientById(otherId, null)));
		assertNull(itemBO.getTransientById(otherId, null));
		// The children are deleted before root.
		nodeBO.deleteTransientByIds(Arrays.asList(aId, bId));
		assertTrue(nodeBO.deleteTransient(nodeBO.getTransientById(rootId, null)));
		assertFalse(nodeBO.deleteTransientById(rootId));
	}

	@Test
	public void nestedTransientsAndUnfilledCollections() {
		Long rootId = nodeBO.insertTransient(node("nested", null), null);
		Long aId = nodeBO.insertTransient(node("a", rootId), null);
		ItemT item = new ItemT();
		item.setName("n");
		item.setNodeId(aId);
		Long itemId = itemBO.insertTransient(item, null);

		// a relation given as a transient is persisted with its own version check
		item = itemBO.getTransientById(itemId, null);
		NodeT staleNode = nodeBO.getTransientById(aId, null);
		staleNode.setVersion(new Timestamp(1));
		item.setNode(staleNode);
		try {
			// The nested node carries a stale version, so the whole item update fails on the
			// node's own version check.
			itemBO.updateTransient(item, new PersistencyDefinition<ItemT>(new String[] {"*", "node"}, new String[] {"nodeId"}));
			fail();
		} catch (OutdatedEntityVersionException expected) {
		}

		// the entity's children set is not created by Node itself: left unfilled, no failure
		assertNull(nodeBO.getTransientById(rootId, include("*", "children")).getChildren());

		// the lazy node comes as a Hibernate proxy
		Item entity = dataManager.execute(new HibernateCallback<Item>() {
			// Loaded in a plain session: the lazy node is a HibernateProxy that loads its name
			// inside the session. The id is read again after the callback returns.
			public Item doInHibernate(Session session) {
				Item loaded = (Item) session.get(Item.class, itemId);
				assertTrue(loaded.getNode() instanceof HibernateProxy);
				assertEquals("a", loaded.getNode().getName());
				return loaded;
			}
		});
		assertEquals(aId, entity.getNode().getId());
		// The registry maps the injected BO instance back to its bean name.
		assertEquals("itemBO", beanNameRegistry.getBeanName(itemBO));
	}
}
