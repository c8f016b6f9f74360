package org.evnovex.jaf.persistence;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * POJO object bean that represents simple data order value.
 * 
 * @see {@link DataOrder} for more understanding.
 * 
 */
public class DataOrderPOJO implements Serializable {
    private static final long serialVersionUID = -4083672957680725519L;

    private String propertyName;
    private boolean ascending;
    private boolean ignoreCase;

    /**
     * Leaves propertyName null. The setters skip the blank check, so toDataOrder throws
     * IllegalArgumentException until a non-blank name is set.
     */
    public DataOrderPOJO() {
        super();
    }

    public DataOrderPOJO(String propertyName) {
        this(propertyName, true);
    }

    public DataOrderPOJO(String propertyName, boolean ascending) {
        this(propertyName, ascending, false);
    }

    public DataOrderPOJO(String propertyName, boolean ascending, boolean ignoreCase) {
        if (StringUtils.isBlank(propertyName)) {
            throw new IllegalArgumentException();
        }
        this.propertyName = propertyName;
        this.ascending = ascending;
        this.ignoreCase = ignoreCase;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * Translates this POJO DataOrder into a original data order representation.
     * 
     * @return Translated data order.
     */
    public DataOrder toDataOrder() {
        return new DataOrder(propertyName, ascending, ignoreCase);
    }

    /**
     * Translates POJO DataOrder values into a original data order
     * representation.
     * 
     * @return Translated data order or <tt>null</tt> if empty or <tt>null</tt>
     *         inputs.
     */
    public static DataOrder toDataOrder(final DataOrderPOJO... dataOrderPOJOs) {
        DataOrder dataOrder = null;
        if (dataOrderPOJOs != null) {
            final int dataOrdersCount = dataOrderPOJOs.length;
            if (dataOrdersCount != 0) {
                // Builds from the last element back, so the first POJO becomes the outermost order
                // and the primary sort key; for example, [a, b] gives a with b nested.
                for (int dataOrderIndex = dataOrdersCount - 1; dataOrderIndex != -1; dataOrderIndex--) {
                    final DataOrderPOJO dataOrderPOJO = dataOrderPOJOs[dataOrderIndex];
                    // A null element throws a NullPointerException, and a blank name an
                    // IllegalArgumentException.
                    dataOrder = new DataOrder(dataOrderPOJO.propertyName, dataOrderPOJO.ascending, dataOrderPOJO.ignoreCase, dataOrder);
                }
            }
        }

        return dataOrder;
    }
}
