/*
 * Runs the Hibernate business objects and the data manager against the Spring test context, using
 * the test domain's nodes and items. Each test first inserts its own rows through nodeBO or itemBO
 * and then checks one area: list paging and sorting, tree levels, uniqueness checks, or the
 * message reported after an update. The list and tree checks filter by a root node they insert
 * first, so rows added by other tests stay out of their counts.
 */
package org.evnovex.jaf.hibernate;

import static org.evnovex.jaf.hibernate.AbstractHibernateBOTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.evnovex.jaf.app.AppUser;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.hibernate.criterion.RestrictionsEx;
import org.evnovex.jaf.hibernate.testdomain.Item;
import org.evnovex.jaf.hibernate.testdomain.ItemT;
import org.evnovex.jaf.hibernate.testdomain.Node;
import org.evnovex.jaf.hibernate.testdomain.NodeT;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.EntityUniquenessDefinition;
import org.evnovex.jaf.persistence.ListSearchData;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.TreeSearchData;
import org.evnovex.jaf.persistence.TreeSearchResult;
import org.evnovex.jaf.persistence.exception.NotUniqueEntityException;
import org.evnovex.jaf.spring.execution.ExecutionInfoHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Jobs: list and tree search, uniqueness (HSQLDB, example context).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:org/evnovex/jaf/hibernate/testdomain/test-context.xml")
public class HibernateDataManagerTest {

	@Autowired
	private HibernateBO<Long, Node, NodeT> nodeBO;
	@Autowired
	private HibernateBO<Long, Item, ItemT> itemBO;
	@Autowired
	private HibernateDataManager dataManager;

	/**
	 * Builds criteria for the children of parentId, optionally limited to the given names, and
	 * lists them as transients with the paging and order held in listSearchData. The first call
	 * below passes no names and still counts all five children, so an empty names array and the
	 * blank parent-name pattern must leave the result unrestricted.
	 */
	private ListSearchResult<NodeT> list(Long parentId, ListSearchData<Long> listSearchData, String... names) {
		SearchCriteria<Node> criteria = new SearchCriteria<Node>(Node.class);
		criteria.add(RestrictionsEx.eq(criteria, "parent.id", parentId));
		criteria.add(RestrictionsEx.inOpt(criteria, "name", names));
		criteria.add(RestrictionsEx.ilikeOpt(criteria, "parent.name", " "));
		return nodeBO.listTransients(ListSearchDefinition.valueOf(listSearchData, criteria), null);
	}

	/**
	 * Collects the item names in result order, so that a whole page can be compared with one list.
	 */
	private static List<String> names(ListSearchResult<NodeT> result) {
		List<String> names = new ArrayList<String>();
		for (NodeT node : result.getItems()) {
			names.add(node.getName());
		}
		return names;
	}

	@Test
	public void listAndTree() {
		// Builds the root "list" with children n1..n5 and a grandchild n1a under n1; ids[i] holds
		// the id of n(i+1).
		Long rootId = nodeBO.insertTransient(node("list", null), null);
		Long[] ids = new Long[5];
		for (int i = 0; i != 5; i++) {
			ids[i] = nodeBO.insertTransient(node("n" + (i + 1), rootId), null);
		}
		Long childId = nodeBO.insertTransient(node("n1a", ids[0]), null);

		// paging, sorting, filtering
		ListSearchResult<NodeT> page = list(rootId, new ListSearchData<Long>(new DataOrder("name", false), 2, 2, null, false));
		assertEquals(Arrays.asList("n3", "n2"), names(page));
		assertEquals(5, page.getItemsCount());
		assertEquals(2, page.getFirstItemIndex());

		// the page of the current item
		page = list(rootId, new ListSearchData<Long>(new DataOrder("name"), 0, 2, ids[3], true));
		assertEquals(Arrays.asList("n3", "n4"), names(page));
		assertEquals(Integer.valueOf(3), page.getCurrentItemIndex());

		// an offset at the end (the last page emptied) is pulled back to the last page
		page = list(rootId, new ListSearchData<Long>(new DataOrder("name"), 4, 2, null, true), "n1", "n2", "n3", "n4");
		assertEquals(Arrays.asList("n3", "n4"), names(page));
		assertEquals(2, page.getFirstItemIndex());

		// tree: a level with child counts, and the located item with its parent level
		TreeBaseSearchCriteriaProvider<Long, Node> provider = new DefaultTreeBaseSearchCriteriaProvider<Long, Node>(Node.class, null);
		TreeSearchResult<Long, NodeT> tree = nodeBO.listTreeTransients(provider, new TreeSearchData<Long, ListSearchData<Long>>(
				rootId, new ListSearchData<Long>(new DataOrder("name"), null, null, null, false)), "parent.id", null);
		assertEquals(5, tree.getListSearchResult().getItemsCount());
		assertEquals(1, tree.getChildItemsDatas().get(0).getCount());
		assertEquals(1, tree.getChildItemsDatas().size());
		// Locating childId with a trailing argument of 1 gives n1a's level under ids[0]. Its
		// parent level lists the root's children with n1, the ancestor of the located item, as
		// current at index 0, and one more level is returned above that.
		tree = nodeBO.listTreeTransients(provider, new TreeSearchData<Long, ListSearchData<Long>>(
				new ListSearchData<Long>(new DataOrder("name"), null, null, childId, false), 1), "parent.id", null);
		assertEquals(ids[0], tree.getParentEntityId());
		assertEquals("n1a", tree.getListSearchResult().getItems().get(0).getName());
		TreeSearchResult<Long, NodeT> parentLevel = tree.getParentTreeSearchResult();
		assertEquals(rootId, parentLevel.getParentEntityId());
		assertEquals(Arrays.asList("n1", "n2"), names(parentLevel.getListSearchResult()));
		assertEquals(Integer.valueOf(0), parentLevel.getListSearchResult().getCurrentItemIndex());
		assertNotNull(parentLevel.getParentTreeSearchResult());
	}

	@Test
	public void uniqueness() {
		// Two roots, "unique" and "unique2", are created, and only "unique" gets a child a that
		// holds item "x", so an item name can clash only under "unique".
		Long rootId = nodeBO.insertTransient(node("unique", null), null);
		nodeBO.insertTransient(node("unique2", null), null);
		Long aId = nodeBO.insertTransient(node("a", rootId), null);
		ItemT item = new ItemT();
		item.setName("x");
		item.setNodeId(aId);
		itemBO.insertTransient(item, null);

		// same name in another node of the same root node: judged over two association steps
		Node root = new Node();
		root.setName("unique");
		Item candidate = new Item();
		candidate.setName("X");
		candidate.setNode(new Node());
		candidate.getNode().setParent(root);
		EntityUniquenessDefinition<Item> byRoot = EntityUniquenessDefinition.valueOf("^name", "node.parent.name");
		try {
			dataManager.checkEntityUniqueness(candidate, byRoot);
			fail();
		} catch (NotUniqueEntityException expected) {
		}
		assertTrue(dataManager.isUniqueEntity(candidate, EntityUniquenessDefinition.<Item>valueOf("name")));
		// Renaming the root moves the check to "unique2", which has no items, so the same name is
		// unique there.
		root.setName("unique2");
		assertTrue(dataManager.isUniqueEntity(candidate, byRoot));
		// When the name is null, the "*name" definition reports the candidate as unique.
		candidate.setName(null);
		assertTrue(dataManager.isUniqueEntity(candidate, EntityUniquenessDefinition.<Item>valueOf("*name")));
	}

	@Test
	@Transactional
	public void updateEntityReportsTheNewId() {
		// The current app and user contexts are saved before they are replaced, because they are
		// shared current values. The finally block puts them back and clears the messages so that
		// later tests see the state they had before.
		BaseAppContext previous = BaseAppContext.getBaseCurrent();
		BaseUserContext<?> previousUser = BaseUserContext.getBaseCurrent();
		new BaseAppContext(new StringResources("org.evnovex.jaf.hibernate.testdomain.messages")).setAsCurrent();
		BaseUserContext<?> user = new BaseUserContext<AppUser<Long>>();
		user.setLocale(Locale.ROOT);
		user.setAsCurrent();
		// Persistence messages are turned on only for this test and switched off again in finally.
		// @Transactional makes the Spring test runner roll back the saved node when the test ends.
		dataManager.setAddPersistenceExecutionMessages(true);
		try {
			Node node = new Node();
			node.setName("merged");
			// The node has no id, so updateEntity saves it as new and the returned entity id is
			// the new one. The message text comes from the test messages bundle in the root
			// locale.
			Long id = (Long) dataManager.updateEntity(node).getEntityId();
			assertNotNull(id);
			assertEquals("Node " + id + " updated", ExecutionInfoHolder.getExecutionMessages().get(0).getText());
		} finally {
			dataManager.setAddPersistenceExecutionMessages(false);
			ExecutionInfoHolder.clearExecutionMessages();
			BaseAppContext.setCurrent(previous);
			BaseUserContext.setCurrent(previousUser);
		}
	}
}
