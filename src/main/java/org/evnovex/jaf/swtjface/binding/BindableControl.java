package org.evnovex.jaf.swtjface.binding;

/**
 * A control that binds itself to a model through a {@link ModelBinder}. The binder does not look
 * into its children.
 */
public interface BindableControl {

	/**
	 * Binds the control to the binder's model.
	 * 
	 * @return the binding, or <code>null</code> when the control has nothing to bind.
	 */
	ModelBinding bindModel(ModelBinder binder);
}
