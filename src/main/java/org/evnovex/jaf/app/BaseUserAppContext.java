/*
 * Adds a user settings provider, required non-null, to the base context and exposes it statically
 * from the context current on this thread; client contexts build on it.
 */
package org.evnovex.jaf.app;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.settings.user.BaseUserSettingsProvider;

public class BaseUserAppContext<SP extends BaseUserSettingsProvider> extends BaseAppContext {
    private final SP userSettingsProvider;

    public BaseUserAppContext(
        StringResources stringResources, SP userSettingsProvider) {

        super(stringResources);

        Validate.notNull(userSettingsProvider);

        this.userSettingsProvider = userSettingsProvider;
    }

    public final SP getUserSettingsProvider() {
        return userSettingsProvider;
    }

    /**
     * Requires the current context to be a BaseUserAppContext or a subclass; the provider type is
     * taken from the caller.
     */
    public static <SP extends BaseUserSettingsProvider> SP getCurrentUserSettingsProvider() {
        BaseUserAppContext<SP>
            context = getCurrent(BaseUserAppContext.class);

        return context.getUserSettingsProvider();
    }
}
