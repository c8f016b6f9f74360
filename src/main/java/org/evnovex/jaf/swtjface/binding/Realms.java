package org.evnovex.jaf.swtjface.binding;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.widgets.Display;

/**
 * Gives the realm observables of the framework live in.
 */
public final class Realms {

	/**
	 * Realm used off any user interface thread: it is current on every thread.
	 */
	private static final Realm ANY_THREAD_REALM = new Realm() {
		@Override
		public boolean isCurrent() {
			// Always current, so observables created off a display thread pass realm checks on
			// whatever thread uses them.
			return true;
		}
	};

	private Realms() {
	}

	/**
	 * The realm of the calling thread's display, else the default realm, else a realm current on
	 * every thread.
	 */
	public static Realm getRealm() {
		// Null unless the calling thread is a display's user interface thread.
		Display display = Display.getCurrent();
		if (display != null) {
			return DisplayRealm.getRealm(display);
		}
		Realm realm = Realm.getDefault();
		return realm != null ? realm : ANY_THREAD_REALM;
	}
}
