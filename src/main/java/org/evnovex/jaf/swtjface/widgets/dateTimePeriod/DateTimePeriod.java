/*
 * Lays out two DateTimeText fields around a dash label in a three-column grid and passes the
 * property names and format pattern on to them. Binding binds each field to its own property and
 * joins the two bindings into one. A field with no property name gives null from its own
 * bindModel.
 */
package org.evnovex.jaf.swtjface.widgets.dateTimePeriod;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.evnovex.jaf.swtjface.binding.BindableControl;
import org.evnovex.jaf.swtjface.binding.ModelBinder;
import org.evnovex.jaf.swtjface.binding.ModelBinding;
import org.evnovex.jaf.swtjface.widgets.dateTimeText.DateTimeText;

/**
 * Two date fields, from and till, bound to two model properties by one format pattern.
 */
public class DateTimePeriod extends Composite implements BindableControl {

	private final DateTimeText dttFrom;

	private final DateTimeText dttTill;

	/**
	 * @param style the style of the two date texts.
	 */
	public DateTimePeriod(Composite parent, int style) {
		// The style is for the two date texts, not for this composite.
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		dttFrom = new DateTimeText(this, style);
		GridData gd_dttFrom = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Both fields ask for 80 pixels and share the spare width, since both grab horizontal
		// space.
		gd_dttFrom.widthHint = 80;
		dttFrom.setLayoutData(gd_dttFrom);

		Label lblDash = new Label(this, SWT.NONE);
		lblDash.setText("\u2013");

		dttTill = new DateTimeText(this, style);
		GridData gd_dttTill = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_dttTill.widthHint = 80;
		dttTill.setLayoutData(gd_dttTill);
	}

	public DateTimeText getFromText() {
		return dttFrom;
	}

	public DateTimeText getTillText() {
		return dttTill;
	}

	public String getFromPropertyName() {
		return dttFrom.getPropertyName();
	}

	public void setFromPropertyName(String fromPropertyName) {
		dttFrom.setPropertyName(fromPropertyName);
	}

	public String getTillPropertyName() {
		return dttTill.getPropertyName();
	}

	public void setTillPropertyName(String tillPropertyName) {
		dttTill.setPropertyName(tillPropertyName);
	}

	public String getFormatPattern() {
		// The pattern is read from the from field only. setFormatPattern keeps the two fields
		// equal, but getFromText and getTillText let each field be set on its own.
		return dttFrom.getFormatPattern();
	}

	public void setFormatPattern(String formatPattern) {
		dttFrom.setFormatPattern(formatPattern);
		dttTill.setFormatPattern(formatPattern);
	}

	@Override
	public ModelBinding bindModel(ModelBinder binder) {
		return ModelBinder.join(dttFrom.bindModel(binder), dttTill.bindModel(binder));
	}
}
