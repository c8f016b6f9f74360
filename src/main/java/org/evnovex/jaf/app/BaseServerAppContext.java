/*
 * Server-side context that pairs string resources with an AppUserProvider, so code can reach the
 * provider through the context current on this thread.
 */
package org.evnovex.jaf.app;

import java.io.Serializable;

import org.evnovex.jaf.lang.StringResources;

public class BaseServerAppContext<ID extends Serializable, U extends AppUser<ID>>
    extends BaseAppContext {

    private final AppUserProvider<ID, U> appUserProvider;

    public BaseServerAppContext(
        StringResources stringResources, AppUserProvider<ID, U> appUserProvider) {

        super(stringResources);

        this.appUserProvider = appUserProvider;
    }

    public AppUserProvider<ID, U> getAppUserProvider() {
        return appUserProvider;
    }

    /**
     * Requires a BaseServerAppContext to be current; ID and U come from the call site and are not
     * checked.
     */
    public static <ID extends Serializable, U extends AppUser<ID>> AppUserProvider<ID, U>
        getCurrentAppUserProvider() {

        BaseServerAppContext<ID, U>
            context = getCurrent(BaseServerAppContext.class);

        return context.getAppUserProvider();
    }
}
