/*
 * Holds the property name, format pattern and validations that ModelBinder.TextBinding uses to
 * bind the text to a date and time model property; the text itself does no formatting or parsing.
 */
package org.evnovex.jaf.swtjface.widgets.dateTimeText;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.evnovex.jaf.swtjface.binding.BindableControl;
import org.evnovex.jaf.swtjface.binding.ModelBinder;
import org.evnovex.jaf.swtjface.binding.ModelBinding;

/**
 * Text showing (and, when editable, taking) a date and time property by a format pattern.
 */
public class DateTimeText extends Text implements BindableControl {

	/**
	 * The pattern used when none is set.
	 */
	public static final String DEFAULT_FORMAT_PATTERN = "dd/MM/yyyy HH:mm:ss";

	private String propertyName;

	/**
	 * Starts with the default pattern; setFormatPattern may replace it with null, which is then
	 * passed on as it is.
	 */
	private String formatPattern = DEFAULT_FORMAT_PATTERN;

	private String[] validations;

	public DateTimeText(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getFormatPattern() {
		return formatPattern;
	}

	public void setFormatPattern(String formatPattern) {
		this.formatPattern = formatPattern;
	}

	public String[] getValidations() {
		return validations;
	}

	public void setValidations(String[] validations) {
		this.validations = validations;
	}

	@Override
	public ModelBinding bindModel(ModelBinder binder) {
		// The pattern and validations are read when binding, so setting them later does not change
		// an existing binding. A null or empty property name binds nothing and gives null.
		return !StringUtils.isEmpty(propertyName) ? new ModelBinder.TextBinding(this, propertyName, formatPattern, validations,
				binder.observeValue(propertyName)) : null;
	}
}
