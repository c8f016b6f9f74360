package org.evnovex.jaf.swtjface.widgets;

/**
 * A component that shows a title text.
 */
public interface Titled {

	/**
	 * @return the title text
	 */
	String getTitle();

	/**
	 * @param title the title text
	 */
	void setTitle(String title);
}
