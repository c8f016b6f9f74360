/*
 * Marker interface with no methods, used as the bound for the service type of client contexts.
 */
package org.evnovex.jaf.app;

public interface BaseAppService {
}
