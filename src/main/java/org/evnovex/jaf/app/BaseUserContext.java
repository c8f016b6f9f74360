/*
 * Per-user state for the current thread: host name and default time zone captured at construction,
 * a locale that notifies registered listeners when it changes, and the application user. An
 * inheritable thread-local carries the current context to child threads, and every static helper
 * delegates to it, so setAsCurrent or setCurrent must run first. Serialization writes neither the
 * app user nor the listener support.
 */
package org.evnovex.jaf.app;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.LogicUtils;

public class BaseUserContext<U extends AppUser<? extends Serializable>> implements Serializable {

    private static final long serialVersionUID = 1751271574268399218L;

    private static final String LOCALE_PROPERTY_NAME = "locale";

    /**
     * Holds contexts of any user type; getCurrent casts unchecked to whatever type the caller asks
     * for.
     */
    private static final InheritableThreadLocal
        <BaseUserContext<? extends AppUser<? extends Serializable>>>
            CURRENT = new InheritableThreadLocal
                <BaseUserContext<? extends AppUser<? extends Serializable>>>();

    /**
     * Created lazily by getPropertyChangeSupport; transient, so listeners are dropped on
     * serialization and the field is null after deserialization until a listener is added.
     */
    private transient PropertyChangeSupport propertyChangeSupport;

    private final String hostName;

    private final TimeZone timeZone;

    private Locale locale;

    /**
     * Not serialized; a deserialized context has no user until setAppUser is called.
     */
    private transient U appUser;

    /**
     * Host name and time zone are fixed here; if the local host cannot be resolved the name falls
     * back to localhost. Locale starts null until setLocale.
     */
    public BaseUserContext() {
        String hostName;
        try {
            hostName =
                (InetAddress.getLocalHost()).getHostName();
        }
        catch (UnknownHostException exception) {
            hostName = "localhost";
        }

        this.hostName = hostName;

        timeZone = TimeZone.getDefault();
    }

    public final String getHostName() {
        return hostName;
    }

    public final TimeZone getTimeZone() {
        return timeZone;
    }

    public final Locale getLocale() {
        return locale;
    }

    /**
     * Fires only when LogicUtils.areEqual reports a change; the first call fires with old value
     * null. Example: switching from FRENCH to GERMAN fires one event, a second GERMAN call fires
     * none. The null check avoids creating change support when no listener was ever added.
     */
    public final void setLocale(Locale locale) {
        Validate.notNull(locale);

        if (!LogicUtils.areEqual(this.locale, locale)) {
            Locale oldLocale = this.locale;

            this.locale = locale;

            if (this.propertyChangeSupport != null) {
                this.propertyChangeSupport.firePropertyChange(
                    LOCALE_PROPERTY_NAME, oldLocale, locale);
            }
        }
    }

    public void addLocaleChangeListener(PropertyChangeListener listener) {
        Validate.notNull(listener);

        getPropertyChangeSupport().addPropertyChangeListener(
            LOCALE_PROPERTY_NAME, listener);
    }

    public void removeLocaleChangeListener(PropertyChangeListener listener) {
        Validate.notNull(listener);

        getPropertyChangeSupport().removePropertyChangeListener(
            LOCALE_PROPERTY_NAME, listener);
    }

    public final U getAppUser() {
        return appUser;
    }

    public final void setAppUser(U appUser) {
        this.appUser = appUser;
    }

    public final void setAsCurrent() {
        setCurrent(this);
    }

    /**
     * Synchronized so concurrent first calls share one support instance; it also recreates the
     * support after deserialization.
     */
    protected final synchronized PropertyChangeSupport getPropertyChangeSupport() {
        if (propertyChangeSupport == null) {
            propertyChangeSupport =
                new PropertyChangeSupport(this);
        }

        return propertyChangeSupport;
    }

    public static synchronized
        <T extends BaseUserContext<? extends AppUser<? extends Serializable>>>
            T getCurrent(Class<T> userContextType) {

        Validate.notNull(userContextType);

        @SuppressWarnings({"unchecked"})
        T userContext =
            (T)CURRENT.get();

        return userContext;
    }

    public static synchronized
        <T extends BaseUserContext<? extends AppUser<? extends Serializable>>>
            void setCurrent(T userContext) {

        CURRENT.set(userContext);
    }

    /**
     * Returns null when no context is set; the helpers below dereference it, so they require a
     * current context, which isSettled reports.
     */
    public static <U extends AppUser<? extends Serializable>> BaseUserContext<U> getBaseCurrent() {
        return getCurrent(BaseUserContext.class);
    }

    public static boolean isSettled() {
        return getBaseCurrent() != null;
    }

    public static String getCurrentHostName() {
        return getBaseCurrent().getHostName();
    }

    public static TimeZone getCurrentTimeZone() {
        return getBaseCurrent().getTimeZone();
    }

    public static Locale getCurrentLocale() {
        return getBaseCurrent().getLocale();
    }

    public static void setCurrentLocale(Locale locale) {
        Validate.notNull(locale);

        getBaseCurrent().setLocale(locale);
    }

    public static void addCurrentLocaleChangeListener(PropertyChangeListener listener) {
        Validate.notNull(listener);

        getBaseCurrent().addLocaleChangeListener(listener);
    }

    public static void removeCurrentLocaleChangeListener(PropertyChangeListener listener) {
        Validate.notNull(listener);

        getBaseCurrent().removeLocaleChangeListener(listener);
    }

    public static <U extends AppUser<? extends Serializable>> U getCurrentAppUser() {
        return BaseUserContext.<U>getBaseCurrent().getAppUser();
    }

    /**
     * Sets the user on the current context object, which child threads that inherited the same
     * instance also see.
     */
    public static <U extends AppUser<? extends Serializable>> void
        setCurrentAppUser(U appUser) {

        BaseUserContext<U>
            userContext = BaseUserContext.getBaseCurrent();

        userContext.setAppUser(appUser);
    }
}
