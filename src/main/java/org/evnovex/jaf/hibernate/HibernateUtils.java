/*
 * Static Hibernate helpers. They unwrap proxies, read entity identifiers and classes, and
 * translate between DataOrder chains and Hibernate criterion orders through a SearchCriteria's
 * aliases. They also read a Blob fully into a byte array.
 */
package org.evnovex.jaf.hibernate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.evnovex.jaf.lang.TypeUtils;
import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.Entity;

public class HibernateUtils {

	/**
	 * Chunk size, in bytes, for reading a Blob stream.
	 */
	private static final int BUFFER_SIZE = 4096;

	private HibernateUtils() {
	}

	public static Serializable getEntityIdentifier(final Session session, Entity<? extends Serializable> entity) {
		Validate.notNull(session);
		Validate.notNull(entity);

		// For a proxy, the identifier comes from its lazy initializer without loading the target.
		// Otherwise, it is read through the class metadata of the entity's class, which requires
		// the session to be a SessionImplementor.
		return entity instanceof HibernateProxy ? ((HibernateProxy)entity).getHibernateLazyInitializer().getIdentifier() :
			session.getSessionFactory().getClassMetadata(getEntityType(entity)).getIdentifier(entity, (SessionImplementor)session);
	}

	public static Entity<? extends Serializable> getResolvedEntity(Entity<? extends Serializable> entity) {
		Validate.notNull(entity);

		// getImplementation loads the target of an uninitialized proxy, so this call may hit the
		// database.
		return entity instanceof HibernateProxy ? (Entity<? extends Serializable>)((HibernateProxy)entity).getHibernateLazyInitializer().getImplementation() : entity;
	}

	public static Class<? extends Entity<? extends Serializable>> getEntityType(Entity<? extends Serializable> entity) {
		Validate.notNull(entity);

		// Uses the class of the resolved entity, passed through TypeUtils.getUnenhancedType, so a
		// proxy and its target yield the same class.
		return (Class<? extends Entity<? extends Serializable>>) TypeUtils.getUnenhancedType(getResolvedEntity(entity).getClass());
	}

	public static <E extends Entity<? extends Serializable>> List<org.hibernate.criterion.Order> toOrders(final SearchCriteria<E> searchCriteria, DataOrder dataOrder) {
		Validate.notNull(searchCriteria);

		// Returns null, not an empty list, when no order is given. Otherwise it yields one Order
		// per link of the nested chain, primary first, each on the aliased property name with left
		// joins.
		List<org.hibernate.criterion.Order> orders = null;
		if (dataOrder != null) {
			orders = new ArrayList<org.hibernate.criterion.Order>();
			for (DataOrder nestedDataOrder = dataOrder; nestedDataOrder != null; nestedDataOrder = nestedDataOrder.getNestedDataOrder()) {
				String propertyName = searchCriteria.getAliasedPropertyName(nestedDataOrder.getPropertyName(), CriteriaSpecification.LEFT_JOIN);
				org.hibernate.criterion.Order order = nestedDataOrder.isAscending() ? org.hibernate.criterion.Order.asc(propertyName) :
					org.hibernate.criterion.Order.desc(propertyName);
				orders.add(!nestedDataOrder.isIgnoreCase() ? order : order.ignoreCase());
			}
		}
		return orders;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <E extends Entity<? extends Serializable>> DataOrder toDataOrder(final SearchCriteria<E> searchCriteria, final org.hibernate.criterion.Order order) {
		Validate.notNull(searchCriteria);
		Validate.notNull(order);

		Class<org.hibernate.criterion.Order> orderType = org.hibernate.criterion.Order.class;
		try {
			// The private fields propertyName, ascending and ignoreCase of Order are read by
			// reflection. Any failure here ends in a RuntimeException.
			Field propertyNameField = orderType.getDeclaredField("propertyName");
			if (!propertyNameField.isAccessible()) {
				propertyNameField.setAccessible(true);
			}

			Field ascendingField = orderType.getDeclaredField("ascending");
			if (!ascendingField.isAccessible()) {
				ascendingField.setAccessible(true);
			}

			Field ignoreCaseField = orderType.getDeclaredField("ignoreCase");
			if (!ignoreCaseField.isAccessible()) {
				ignoreCaseField.setAccessible(true);
			}

			String propertyName = (String)propertyNameField.get(order);
			// Text before the last dot is treated as an alias and mapped back to its association
			// path. For example, 'a1.name' with aliases {customer.address=a1} becomes
			// 'customer.address.name'. An unknown alias or an undotted name is kept as is.
			int delimiterIndex = propertyName.lastIndexOf('.');
			if (delimiterIndex != -1) {
				final String associationPathAlias = propertyName.substring(0, delimiterIndex);
				Map<String, String> aliases = searchCriteria.getAliases();
				for (String associationPath : aliases.keySet()) {
					if (aliases.get(associationPath).equals(associationPathAlias)) {
						propertyName = associationPath + propertyName.substring(delimiterIndex);
						break;
					}
				}
			}

			return new DataOrder(propertyName, (Boolean)ascendingField.get(order), (Boolean)ignoreCaseField.get(order));
		}
		catch (Exception e) {
			throw new RuntimeException();
		}
	}

	public static byte[] toByteArray(Blob blob) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Any SQL or I/O failure during the read is rethrown as an IllegalStateException.
			return toByteArrayImpl(blob, baos);
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] toByteArrayImpl(Blob blob, ByteArrayOutputStream baos) throws SQLException, IOException {
		byte[] buf = new byte[BUFFER_SIZE];

		InputStream is = blob.getBinaryStream();
		try {
			int dataSize;
			// Copies BUFFER_SIZE chunks until the end of the stream. The finally block closes the
			// stream even if reading fails.
			while ((dataSize = is.read(buf)) != -1) {
				baos.write(buf, 0, dataSize);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return baos.toByteArray();
	}

}
