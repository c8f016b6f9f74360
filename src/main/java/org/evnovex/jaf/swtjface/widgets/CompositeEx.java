package org.evnovex.jaf.swtjface.widgets;

import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.swtjface.Localizer;

/**
 * A composite that carries the resource key prefix under which its named descendants find their
 * localized texts (see {@link Localizer}).
 */
public class CompositeEx extends Composite {

	public CompositeEx(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @return the resource key prefix, or null when this composite sets none
	 */
	public String getResPrefixName() {
		// The prefix lives in the widget data under Localizer.RES_PREFIX_NAME_DATA_KEY, so it is
		// read and set only through that key.
		return (String) getData(Localizer.RES_PREFIX_NAME_DATA_KEY);
	}

	/**
	 * @param resPrefixName the resource key prefix of the named descendants, e.g. "swtjface.asyncTaskItem"
	 */
	public void setResPrefixName(String resPrefixName) {
		setData(Localizer.RES_PREFIX_NAME_DATA_KEY, resPrefixName);
	}
}
