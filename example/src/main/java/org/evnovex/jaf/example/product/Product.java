package org.evnovex.jaf.example.product;

import java.math.BigDecimal;

import org.evnovex.jaf.persistence.AbstractEntityLong;
import org.evnovex.jaf.persistence.annotation.AuditType;
import org.evnovex.jaf.persistence.annotation.AuditedEntity;
import org.evnovex.jaf.persistence.annotation.AuditedProperty;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * The example's audited entity: changes of its name are audited on every operation, changes of
 * its price on updates only, and its note is not audited.
 */
@AuditedEntity
@TransientType(ProductT.class)
public class Product extends AbstractEntityLong {
    private static final long serialVersionUID = 3407915825236187214L;

    private Long id;
    /**
     * On the field and with no onlyAuditTypes: the name is audited on every operation.
     */
    @AuditedProperty
    private String name;
    private BigDecimal price;
    /**
     * Not annotated, so changes of the note are not audited.
     */
    private String note;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * On the getter, limited to updates: an insert records no price; only later price changes do.
     */
    @AuditedProperty(onlyAuditTypes = AuditType.UPDATE)
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
