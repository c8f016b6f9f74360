/*
 * One-method contract, implemented in this package by the bean-factory synchronizer.
 */
package org.evnovex.jaf.security.server;

public interface SecuritySynchronizer {

	void synchronize();
	
}
