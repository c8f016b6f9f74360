/*
 * Runs one configured SQL statement as a synchronize hook. execute opens a connection from the
 * inherited JDBC support and runs the query. It closes the statement, then the connection, in
 * nested finally blocks, and rethrows any failure wrapped in a RuntimeException.
 */
package org.evnovex.jaf.security.server;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.evnovex.jaf.spring.AbstractJdbcBean;
import org.springframework.beans.factory.annotation.Required;

public class JdbcSecuritySynchronizePostProcessor extends AbstractJdbcBean implements SecuritySynchronizePostProcessor {

	private String query;
	
	public void execute() {
		try {
			final Connection connection = openConnection();
			try {
				PreparedStatement ps = connection.prepareStatement(query);
				try {
					ps.execute();
				} finally {
					ps.close();
				}
			} finally {
				closeConnection(connection);
			}			
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}
	
	@Required
	public void setQuery(String query) {
		this.query = query;
	}
	
}
