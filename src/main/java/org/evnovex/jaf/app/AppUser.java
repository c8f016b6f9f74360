/*
 * Exposes a user's username and a serializable identity of type ID.
 */
package org.evnovex.jaf.app;

import java.io.Serializable;

public interface AppUser<ID extends Serializable> {
    public String getUsername();
    public ID getIdentity();
}
