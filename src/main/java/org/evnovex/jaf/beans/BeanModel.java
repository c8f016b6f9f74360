/*
 * Listener registration for beans that report property changes, either for all properties or for
 * one named property. BeanModelInterceptor serves these four signatures on proxies.
 */
package org.evnovex.jaf.beans;

import java.beans.PropertyChangeListener;

public interface BeanModel {
    public void addPropertyChangeListener(PropertyChangeListener listener);
    public void removePropertyChangeListener(PropertyChangeListener listener);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
