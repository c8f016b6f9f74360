/*
 * Client-side context that adds an application service, required non-null, to the string resources
 * and user settings provider, so code can fetch the service from the thread's current context.
 */
package org.evnovex.jaf.app;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.settings.user.BaseUserSettingsProvider;

public class BaseClientAppContext<
    SP extends BaseUserSettingsProvider,
    AS extends BaseAppService
    > extends BaseUserAppContext<SP> {
    private final AS appService;

    public BaseClientAppContext(
        StringResources stringResources, SP userSettingsProvider,
        AS appService) {

        super(stringResources, userSettingsProvider);

        Validate.notNull(appService);

        this.appService = appService;
    }

    public final AS getAppService() {
        return appService;
    }

    /**
     * Requires the thread's current context to be a BaseClientAppContext; AS is inferred at the
     * call site without any check.
     */
    public static <AS extends BaseAppService> AS getCurrentAppService() {
        BaseClientAppContext<BaseUserSettingsProvider, AS>
            context = getCurrent(BaseClientAppContext.class);

        return context.getAppService();
    }
}
