package org.evnovex.jaf.swtjface.binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.Realm;

/**
 * The observable property values of one model object, one shared instance per property path, so
 * that widgets and listeners of the same path see each other's changes.
 */
public class ModelObservables {

	private final Realm realm;

	private final Object model;

	/**
	 * Keyed by the path string exactly as given. The same path gets the same observable until
	 * dispose, so all widgets and listeners of a path share one value.
	 */
	private final Map<String, BeanPropertyObservableValue> observableValues = new HashMap<String, BeanPropertyObservableValue>();

	private final List<IChangeListener> changeListeners = new ArrayList<IChangeListener>();

	public ModelObservables(Object model) {
		Validate.notNull(model);
		this.realm = Realms.getRealm();
		this.model = model;
	}

	public Object getModel() {
		return model;
	}

	/**
	 * Returns the observable value of the property path, created on first use.
	 */
	public BeanPropertyObservableValue observeValue(String propertyPath) {
		Validate.notNull(propertyPath);
		BeanPropertyObservableValue observableValue = observableValues.get(propertyPath);
		if (observableValue == null) {
			observableValue = new BeanPropertyObservableValue(realm, model, propertyPath);
			// A value created after listeners were registered still gets all of them. This means
			// observeValue and addChangeListener may be called in either order.
			for (IChangeListener changeListener : changeListeners) {
				observableValue.addChangeListener(changeListener);
			}
			observableValues.put(propertyPath, observableValue);
		}
		return observableValue;
	}

	/**
	 * Adds a listener told of changes of every property observed now or later.
	 */
	public void addChangeListener(IChangeListener changeListener) {
		Validate.notNull(changeListener);
		// Kept so that values created later get this listener too.
		changeListeners.add(changeListener);
		for (BeanPropertyObservableValue observableValue : observableValues.values()) {
			observableValue.addChangeListener(changeListener);
		}
	}

	public void dispose() {
		for (BeanPropertyObservableValue observableValue : observableValues.values()) {
			observableValue.dispose();
		}
		// Emptied after disposing, so a later observeValue builds a fresh observable rather than
		// returning a disposed one.
		observableValues.clear();
		changeListeners.clear();
	}
}
