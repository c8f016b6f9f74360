/*
 * Holds the application's StringResources, required non-null, and keeps one context per thread in
 * an inheritable thread-local, so threads created afterwards inherit it. The static accessors read
 * that slot, so a context must be set with setAsCurrent or setCurrent first; isSettled reports
 * whether one is.
 */
package org.evnovex.jaf.app;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.StringResources;

public class BaseAppContext {
    private static final InheritableThreadLocal<BaseAppContext>
        CURRENT = new InheritableThreadLocal<BaseAppContext>();

    private final StringResources stringResources;

    public BaseAppContext(StringResources stringResources) {
        Validate.notNull(stringResources);

        this.stringResources = stringResources;
    }

    public final StringResources getStringResources() {
        return stringResources;
    }

    public final void setAsCurrent() {
        setCurrent(this);
    }

    /**
     * Returns null when nothing is set; the class argument is only null-checked and types the
     * unchecked cast, so a mismatched type surfaces where the caller uses the result.
     */
    public static synchronized <T extends BaseAppContext> T getCurrent(Class<T> appContextType) {
        Validate.notNull(appContextType);

        @SuppressWarnings({"unchecked"})
        T appContext =
            (T)CURRENT.get();

        return appContext;
    }

    public static synchronized <T extends BaseAppContext> void setCurrent(T appContext) {
        CURRENT.set(appContext);
    }

    public static BaseAppContext getBaseCurrent() {
        return getCurrent(BaseAppContext.class);
    }

    public static boolean isSettled() {
        return getBaseCurrent() != null;
    }

    public static StringResources getCurrentStringResources() {
        return getBaseCurrent().getStringResources();
    }
}
