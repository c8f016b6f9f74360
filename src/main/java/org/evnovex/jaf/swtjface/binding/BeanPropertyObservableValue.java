package org.evnovex.jaf.swtjface.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.Diffs;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.value.AbstractObservableValue;
import org.evnovex.jaf.beans.BeanModel;
import org.evnovex.jaf.lang.LogicUtils;

/**
 * Observable value of a bean property given by a nested or indexed path. Changes made through it
 * are reported to its listeners; when the bean is a {@link BeanModel}, changes of the path's first
 * property made on the bean are reported too.
 */
@SuppressWarnings("rawtypes")
public class BeanPropertyObservableValue extends AbstractObservableValue {

	private final Object bean;

	private final String propertyPath;

	private final Class<?> valueType;

	private PropertyChangeListener beanModelListener;

	public BeanPropertyObservableValue(Realm realm, Object bean, String propertyPath) {
		super(realm);
		Validate.notNull(bean);
		Validate.notNull(propertyPath);
		this.bean = bean;
		this.propertyPath = propertyPath;
		this.valueType = PropertyPaths.getType(bean, propertyPath);
		if (bean instanceof BeanModel) {
			// Only the first segment of the path is listened to: "address" for "address.city" and
			// "items" for "items[0]". A change deeper in the path that does not replace that
			// property is not reported.
			String beanPropertyName = propertyPath.split("[.\\[]")[0];
			beanModelListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent event) {
					// The bean may fire on any thread. The update runs in the realm and is skipped
					// once this value is disposed.
					getRealm().exec(new Runnable() {
						@Override
						public void run() {
							if (!isDisposed()) {
								// The old value is not known here, so the diff carries null as the
								// old value.
								fireValueChange(Diffs.createValueDiff(null, doGetValue()));
							}
						}
					});
				}
			};
			((BeanModel) bean).addPropertyChangeListener(beanPropertyName, beanModelListener);
		}
	}

	public Object getBean() {
		return bean;
	}

	public String getPropertyPath() {
		return propertyPath;
	}

	/**
	 * The declared type of the property, or <code>null</code> if unknown.
	 */
	@Override
	public Object getValueType() {
		return valueType;
	}

	/**
	 * Tells if the property has a setter.
	 */
	public boolean isWritable() {
		return PropertyPaths.isWritable(bean, propertyPath);
	}

	@Override
	protected Object doGetValue() {
		return PropertyPaths.getValue(bean, propertyPath);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doSetValue(Object value) {
		Object oldValue = doGetValue();
		PropertyPaths.setValue(bean, propertyPath, value);
		// A BeanModel bean reports changes of its own properties itself, through the listener above.
		if (!(bean instanceof BeanModel && propertyPath.indexOf('.') == -1) && !LogicUtils.areEqual(oldValue, value)) {
			fireValueChange(Diffs.createValueDiff(oldValue, value));
		}
	}

	/**
	 * Reports a change of the value made on the bean behind this observable's back.
	 */
	@SuppressWarnings("unchecked")
	public void fireChange() {
		fireValueChange(Diffs.createValueDiff(null, doGetValue()));
	}

	@Override
	public synchronized void dispose() {
		if (beanModelListener != null) {
			((BeanModel) bean).removePropertyChangeListener(propertyPath.split("[.\\[]")[0], beanModelListener);
			beanModelListener = null;
		}
		super.dispose();
	}
}
