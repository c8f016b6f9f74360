/*
 * Captures a grid's layout as one immutable value: whether the filter and side panels are
 * expanded, the default filter name, three panel weights, export options and the list of column
 * settings. The weights array is cloned in the constructor and in its getter. The export options
 * have setters, so they go through BeanUtilsEx.getCopy at those same two points.
 */
package org.evnovex.jaf.settings.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.beans.BeanUtilsEx;
import org.evnovex.jaf.lang.LogicUtils;

public class GridSettings implements Serializable {

    private static final long serialVersionUID = 3425651174138419133L;
    
    /**
     * Number of entries panelWeights must have; the constructor rejects any other length.
     */
    private static final int PANELS_COUNT = 3;
    
    private final boolean filterExpanded;
    private final String defaultFilterName;
    private final boolean leftPanelExpanded;
    private final boolean rightPanelExpanded;
    private final int[] panelWeights;
    private final ExportEntitiesData exportEntitiesData;
    private final List<ColumnSettings> columnsSettings;
    
    /**
     * Uses the same empty-array shortcut as ColumnSettings: no column arguments give the shared
     * empty list, and otherwise the array view is copied by the list constructor.
     */
    public GridSettings(boolean filterExpanded, String defaultFilterName, boolean leftPanelExpanded, boolean rightPanelExpanded, int[] panelWeights, ExportEntitiesData exportEntitiesData, ColumnSettings... columnsSettings) {
        this(filterExpanded, defaultFilterName, leftPanelExpanded, rightPanelExpanded, panelWeights, exportEntitiesData, (columnsSettings.length == 0) ? Collections.<ColumnSettings> emptyList() : Arrays.asList(columnsSettings));
    }
    
    /**
     * defaultFilterName is not checked. A null column list, a null weights array, or a weights
     * array whose length is not three fails validation. For example, {30, 40, 30} passes and {50,
     * 50} throws.
     */
    public GridSettings(boolean filterExpanded, String defaultFilterName, boolean leftPanelExpanded, boolean rightPanelExpanded, int[] panelWeights, ExportEntitiesData exportEntitiesData, List<ColumnSettings> columnsSettings) {
        Validate.notNull(columnsSettings);
        Validate.notNull(panelWeights);
        Validate.isTrue(panelWeights.length == PANELS_COUNT);
        this.filterExpanded = filterExpanded;
        this.defaultFilterName = defaultFilterName;
        this.leftPanelExpanded = leftPanelExpanded;
        this.rightPanelExpanded = rightPanelExpanded;
        this.panelWeights = panelWeights.clone();
        this.exportEntitiesData = BeanUtilsEx.getCopy(exportEntitiesData);
        this.columnsSettings = !columnsSettings.isEmpty() ? 
                Collections.unmodifiableList(new ArrayList<ColumnSettings>(columnsSettings)) :
                Collections.<ColumnSettings> emptyList();
    }

    /**
     * Column settings are compared in list order, each through ColumnSettings.equals, so
     * reordering the columns makes two grid settings unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        GridSettings  gridSettings = (GridSettings) obj;
        return (filterExpanded == gridSettings.filterExpanded) &&
                LogicUtils.areEqual(defaultFilterName, gridSettings.defaultFilterName) &&
                (leftPanelExpanded == gridSettings.leftPanelExpanded) &&
                (rightPanelExpanded == gridSettings.rightPanelExpanded) &&
                LogicUtils.areEqual(panelWeights, gridSettings.panelWeights) &&
                LogicUtils.areEqual(exportEntitiesData, gridSettings.exportEntitiesData) &&
                columnsSettings.equals(gridSettings.columnsSettings);
    }

    public final boolean isFilterExpanded() {
        return filterExpanded;
    }

    public final String getDefaultFilterName() {
        return defaultFilterName;
    }

    public final boolean isLeftPanelExpanded() {
        return leftPanelExpanded;
    }

    public final boolean isRightPanelExpanded() {
        return rightPanelExpanded;
    }

    /**
     * Each call returns a fresh clone, so changing the result does not alter this instance or how
     * it compares with others.
     */
    public final int[] getPanelWeights() {
        return panelWeights.clone();
    }

    public final ExportEntitiesData getExportEntitiesData() {
        return BeanUtilsEx.getCopy(exportEntitiesData);
    }

    public final List<ColumnSettings> getColumnsSettings() {
        return columnsSettings;
    }
}
