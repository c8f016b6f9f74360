package org.evnovex.jaf.spring;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.lang.Validate;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Base of beans working with plain JDBC connections of a data source; a connection bound to the
 * current Spring transaction is used when there is one.
 */
public abstract class AbstractJdbcBean {

	private DataSource dataSource;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return a connection; failures come as Spring's unchecked data access exceptions.
	 */
	protected Connection openConnection() {
		// This throws IllegalArgumentException until a data source is set.
		Validate.notNull(dataSource);
		return DataSourceUtils.getConnection(dataSource);
	}

	/**
	 * Closes a connection got by {@link #openConnection()}, unless the current transaction holds it.
	 */
	protected void closeConnection(Connection connection) {
		// This needs the same data source the connection came from, so that a connection held by
		// the transaction is recognized and left open.
		DataSourceUtils.releaseConnection(connection, dataSource);
	}
}
