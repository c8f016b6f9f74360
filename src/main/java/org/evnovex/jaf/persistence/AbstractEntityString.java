package org.evnovex.jaf.persistence;

import javax.persistence.Transient;

/**
 * Common implementation for entity which simplifies most of routine
 * implementation, where entity identity is a string and do not require for each
 * inheritor to repeat such simple entity id property method.
 * 
 */
public abstract class AbstractEntityString extends AbstractEntity<String> {
    private static final long serialVersionUID = 4452900427237066682L;

    /**
     * Transient so the mapping uses getId. It is not final, so subclasses may redefine the entity
     * id.
     */
    @Override
    @Transient
    public String getEntityId() {
        return getId();
    }

    public abstract String getId();

    public abstract void setId(String id);
}
