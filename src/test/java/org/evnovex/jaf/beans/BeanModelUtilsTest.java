/*
 * Exercises BeanModelUtils and BeanUtilsEx on small beans: a serializable Person with an Address
 * component and a tags list. A bean model is created either as a copy of a bean or as a view over
 * a target bean. recordChanges casts the model to BeanModel to attach a listener, and the address
 * model accepts a listener as well. The other tests cover nested and indexed property paths,
 * CollectionUtilsEx.indexOf by property, RefBean equality, and getCopy on serializable, cloneable
 * and null input.
 */
package org.evnovex.jaf.beans;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.evnovex.jaf.lang.CollectionUtilsEx;
import org.evnovex.jaf.lang.RefBean;
import org.junit.Test;

public class BeanModelUtilsTest {

	public static class Address implements Serializable {
		private String city;
		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
	}

	public static class Person implements Serializable {
		private String name;
		private Address address;
		private List<String> tags = new ArrayList<String>();
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Address getAddress() { return address; }
		public void setAddress(Address address) { this.address = address; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
	}

	/** Not serializable but cloneable: getCopy clones it. */
	public static class Note implements Cloneable {
		public String text;
		@Override public Note clone() throws CloneNotSupportedException { return (Note) super.clone(); }
	}

	/** Cloneable, but its clone method stays protected. */
	public static class Memo implements Cloneable {
		public String text;
	}

	/** A property with a setter and no getter. */
	public static class Secret {
		public void setCode(String code) { }
	}

	/**
	 * Besides the name and city, adds one "vip" tag to the default tag list.
	 */
	private static Person person(String name, String city) {
		Person person = new Person();
		person.setName(name);
		person.setAddress(new Address());
		person.getAddress().setCity(city);
		person.getTags().add("vip");
		return person;
	}

	/**
	 * Records each event as "property:old->new"; the argument must be a model object, since it is
	 * cast to BeanModel.
	 */
	private static List<String> recordChanges(Object beanModel) {
		final List<String> changes = new ArrayList<String>();
		((BeanModel) beanModel).addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				changes.add(event.getPropertyName() + ":" + event.getOldValue() + "->" + event.getNewValue());
			}
		});
		return changes;
	}

	@Test
	public void beanModelFiresChangesAndDiffGoesBack() {
		Person person = person("Ann", "Riga");
		// The model is a copy: the address is a separate instance, while the tags are equal in
		// content.
		Person model = BeanModelUtils.createBeanModel(person);

		assertNotSame(person.getAddress(), model.getAddress());
		assertEquals(Arrays.asList("vip"), model.getTags());
		assertTrue(BeanModelUtils.arePropertiesEqual(person, model));

		List<String> changes = recordChanges(model);
		List<String> addressChanges = recordChanges(model.getAddress());
		// Setting the same value a second time fires no event, and the original person keeps its
		// name.
		model.setName("Bea");
		model.setName("Bea");
		model.getAddress().setCity("Oslo");
		assertEquals(Arrays.asList("name:Ann->Bea"), changes);
		assertEquals(Arrays.asList("city:Riga->Oslo"), addressChanges);
		assertEquals("Ann", person.getName());

		assertFalse(BeanModelUtils.arePropertiesEqual(person, model));
		// The diff has two entries, the name and the nested path "address.city", and applying them
		// to person makes the two equal again.
		Map<String, Object> diff = BeanModelUtils.getPropertiesDiff(person, model);
		assertEquals(2, diff.size());
		assertEquals("Oslo", diff.get("address.city"));
		BeanModelUtils.setProperties(person, diff);
		assertTrue(BeanModelUtils.arePropertiesEqual(person, model));
		model.setAddress(null);
		assertFalse(BeanModelUtils.arePropertiesEqual(person, model));
	}

	@Test
	public void modelOverTargetForwardsAndCopyFillsExistingComponents() {
		Person target = person("Ann", "Riga");
		// A model over a target writes its setters through to the target and still fires change
		// events.
		Person model = BeanModelUtils.createBeanModel(Person.class, target);
		List<String> changes = recordChanges(model);
		model.setName("Bea");
		assertEquals("Bea", target.getName());
		assertEquals(Arrays.asList("name:Ann->Bea"), changes);
		assertSame(target, BeanModelUtils.getTargetBean(model));
		assertTrue(model.equals(model));
		assertFalse(model.equals(target));

		// Components are copied into the target's existing values; a null target component stays null.
		Person copy = new Person();
		Address address = new Address();
		copy.setAddress(address);
		copy.setTags(new ArrayList<String>(Collections.singleton("old")));
		BeanModelUtils.copyProperties(target, copy);
		assertSame(address, copy.getAddress());
		assertEquals("Riga", address.getCity());
		assertEquals(Arrays.asList("vip"), copy.getTags());
		Person empty = new Person();
		BeanModelUtils.copyProperties(target, empty);
		assertNull(empty.getAddress());
		assertEquals("Bea", empty.getName());
	}

	@Test
	public void refBeansOfTheSameElementsHashAlike() {
		List<String> tags = new ArrayList<String>();
		// Both RefBeans wrap the same list instance, and they compare equal with the same hash
		// even though the list changed between their constructions.
		RefBean before = new RefBean(tags, null);
		tags.add("vip");
		RefBean after = new RefBean(tags, null);
		assertEquals(before, after);
		assertEquals(before.hashCode(), after.hashCode());
	}

	@Test
	public void nestedPathsAndCopies() {
		Person person = person("Ann", "Riga");
		assertEquals(String.class, BeanUtilsEx.getDeclaredPropertyType(person, "address.city"));
		assertEquals("Riga", BeanUtilsEx.getPropertyValue(person, "address.city"));
		assertEquals(String.class, BeanUtilsEx.getPropertyType(Person.class, "address.city"));
		assertTrue(BeanUtilsEx.isWritableProperty(person, "address.city"));
		// A property the bean does not have gives null, as its callers expect.
		assertNull(BeanUtilsEx.getDeclaredPropertyType(person, "age"));
		assertNull(BeanUtilsEx.getDeclaredPropertyType(person, "address.zip"));
		assertNull(BeanUtilsEx.getPropertyType(Person.class, "address.zip"));
		// An indexed path resolves to the element type, String here.
		assertEquals(String.class, BeanUtilsEx.getDeclaredPropertyType(person, "tags[0]"));
		// A property with only a setter has no type.
		assertNull(BeanUtilsEx.getPropertyType(Secret.class, "code"));
		person.setAddress(null);
		// A null address in the middle of the path gives null.
		assertNull(BeanUtilsEx.getDeclaredPropertyType(person, "address.city"));

		// Elements without the property are skipped.
		Address oslo = new Address();
		oslo.setCity("Oslo");
		// "x" and null have no city and are skipped, so the match is at index 2.
		assertEquals(2, CollectionUtilsEx.indexOf(Arrays.asList("x", null, oslo), "city", "Oslo"));
		assertEquals(-1, CollectionUtilsEx.indexOf(Arrays.asList("x", oslo), "city", "Riga"));

		// Person is serializable and its copy keeps the nested address; Note is copied through its
		// public clone.
		Person copy = BeanUtilsEx.getCopy(person("Ann", "Riga"));
		assertEquals("Riga", copy.getAddress().getCity());
		Note note = new Note();
		note.text = "n";
		Note noteCopy = BeanUtilsEx.getCopy(note);
		assertNotSame(note, noteCopy);
		assertEquals("n", noteCopy.text);
		Memo memo = new Memo();
		memo.text = "m";
		// Memo's clone stays protected, and getCopy still returns a separate object with the same
		// text.
		Memo memoCopy = BeanUtilsEx.getCopy(memo);
		assertNotSame(memo, memoCopy);
		assertEquals("m", memoCopy.text);
		assertNull(BeanUtilsEx.getCopy(null));
	}
}
