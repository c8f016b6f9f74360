package org.evnovex.jaf.persistence;

import java.io.Serializable;

/**
 * Common implementation for entity which simplifies most of routine
 * implementation where needed only entity identity in exactly specified type.
 * 
 */
public abstract class AbstractEntity<ID extends Serializable> implements Entity<ID> {
    private static final long serialVersionUID = -5827899889180755127L;

    /**
     * Null until setEntityText or resetEntityText is called. It is never refreshed automatically
     * when the id or other state changes.
     */
    private String entityText;

    @Override
    public String getEntityText() {
        return entityText;
    }

    /**
     * Sets entity text information.
     * <p>
     * <b>NOTE:</b> Be sure to call this method on each relevant entity property
     * change because text representation of entity should provide current state
     * of entity available for view and searching. Simple implementation of this
     * method could be found in <i>#resetEntityText()</i> which uses
     * informational entity id field as text.
     * </p>
     * 
     * @see #resetEntityText()
     * 
     * @param entityText
     */
    protected void setEntityText(String entityText) {
        this.entityText = entityText;
    }

    /**
     * Sets entity text information from id.
     * 
     * @see #renderEntityText()
     * @see #setEntityText(String)
     */
    protected final void resetEntityText() {
        setEntityText(renderEntityText());
    }

    /**
     * Retrieves id string representation to use it as entity text information.
     * <p>
     * <b>Note:</b> Override this method to return correct entity text
     * rendering.
     * </p>
     * 
     * @return Entity id as string (<i>toString()</i> if null id given)
     * 
     * @see #resetEntityText()
     */
    protected String renderEntityText() {
        final ID entityId = getEntityId();
        // Without an id this falls back to toString. A subclass whose toString reads the entity
        // text would loop, or show stale text.
        return (entityId != null) ? entityId.toString() : toString();
    }
}
