package org.evnovex.jaf.security.server;

/**
 * Hook run after synchronization, before the role cache is reloaded.
 */
public interface SecuritySynchronizePostProcessor {
	
	/**
	 * Executes user's post-processor code.
	 */
	void execute();
	
}
