/*
 * Lays out a TextEx and a "..." push button in a two-column grid without margins, with the text
 * taking up the spare width. Pressing the button passes the button's selection event to each
 * registered DetailsListener, in the order they were added.
 */
package org.evnovex.jaf.swtjface.widgets;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A text field with a "details" button beside it; pressing the button notifies the
 * {@link DetailsListener}s. The style is the text field's.
 */
public class TextDetails extends Composite {

	private final TextEx text;

	private final List<DetailsListener> detailsListeners = new ArrayList<DetailsListener>();

	public TextDetails(Composite parent, int style) {
		// The given style goes to the text field; the composite itself gets none.
		super(parent, SWT.NONE);
		
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 2;
		setLayout(gridLayout);
		
		this.text = new TextEx(this, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Button btnDetails = new Button(this, SWT.PUSH);
		btnDetails.setText("...");
		btnDetails.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		btnDetails.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Loops over a copy, so a listener can add listeners while the event is being
				// passed on without breaking the loop.
				for (DetailsListener detailsListener : detailsListeners.toArray(new DetailsListener[0]))
					detailsListener.details(e);
			}
		});
	}

	/**
	 * @return the text field
	 */
	public TextEx getText() {
		return text;
	}

	public void addDetailsListener(DetailsListener listener) {
		// Null is refused; a listener added twice is notified twice.
		Validate.notNull(listener);
		
		detailsListeners.add(listener);
	}
}
