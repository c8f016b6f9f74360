/*
 * Resolves the authenticated application user, its username or identity, or any user by username,
 * and names the anonymous user.
 */
package org.evnovex.jaf.app;

import java.io.Serializable;

public interface AppUserProvider<ID extends Serializable, U extends AppUser<ID>> {
    public static final String ANONYMOUS_USER_NAME = "anonymous";

    public String getAuthentifiedAppUserUsername();
    public ID getAuthentifiedAppUserIdentity();

    public U getAuthentifiedAppUser();

    public U getAppUserByUsername(String username);
}
