/*
 * Subclass of AuthContext that adds only a serialVersionUID and no fields or behavior.
 */
package org.evnovex.jaf.security.domain;

public class AuthContextT extends AuthContext {
    private static final long serialVersionUID = -8936150886963477515L;
}
