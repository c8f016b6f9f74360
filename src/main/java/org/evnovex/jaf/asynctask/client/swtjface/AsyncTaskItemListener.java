/*
 * Callbacks an AsyncTaskItem calls when its cancel or cleanup button is clicked.
 */
package org.evnovex.jaf.asynctask.client.swtjface;

public interface AsyncTaskItemListener {
	public void cancel();

	public void cleanup();
}
