package org.evnovex.jaf.security.server;

import org.evnovex.jaf.security.server.provider.MethodSecurityProvider;
import org.springframework.security.access.method.MethodSecurityMetadataSource;

/**
 * Method definition source with information about bean-methods
 * provided by {@link MethodSecurityProvider} instance.
 */
public interface MethodSecurityDefinitionSource extends MethodSecurityMetadataSource {
	
	/**
	 * Returns role-bean's methods information provider that was linked to this source.
	 * @return Internal role-bean's methods information provider object.
	 */
	MethodSecurityProvider getMethodSecurityProvider();
	
	/**
	 * Reloads runtime memory buffer of attributes from internal provider object.
	 */
	void refresh();
  
}
