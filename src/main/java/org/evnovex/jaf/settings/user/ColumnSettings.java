/*
 * Describes one grid column as an immutable value: its name, width, visibility, an optional sort
 * direction with its sort position, and nested child columns that form a tree. Both constructors
 * end in the list constructor, which validates the arguments and keeps its own unmodifiable copy
 * of the children, so an instance does not change after it is built.
 */
package org.evnovex.jaf.settings.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.evnovex.jaf.lang.LogicUtils;

public class ColumnSettings implements Serializable {

    private static final long serialVersionUID = -1570538394049907418L;

    public static enum Sorting {
        ASCENDING,
        DESCENDING
    }
    
    private final String name;
    private final int width;
    private final boolean visible;
    private final Sorting sorting;
    private final Integer sortIndex;
    private final List<ColumnSettings> children;
    
    /**
     * An empty varargs call uses the shared empty list. A non-empty array is wrapped by
     * Arrays.asList and then copied by the other constructor, so later writes to the array do not
     * reach this column.
     */
    public ColumnSettings(String name, int width, boolean visible, Sorting sorting, Integer sortIndex, ColumnSettings... children) {
        this(name, width, visible, sorting, sortIndex, (children.length == 0) ? Collections.<ColumnSettings> emptyList() : Arrays.asList(children));
    }

    public ColumnSettings(String name, int width, boolean visible, Sorting sorting, Integer sortIndex, List<ColumnSettings> children) {
        // sorting and sortIndex must be either both set or both null
        if (StringUtils.isEmpty(name) || (width < 0) || (sorting == null) ^ (sortIndex == null) || (children == null)) {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.width = width;
        this.visible = visible;
        this.sorting = sorting;
        this.sortIndex = sortIndex;
        this.children = !children.isEmpty() ? 
                Collections.unmodifiableList(new ArrayList<ColumnSettings>(children)) :
                Collections.<ColumnSettings> emptyList();
    }

    /**
     * Every field is compared, and the children are compared element by element in order, so the
     * whole subtree must match. The getClass test means an instance of a subclass never equals a
     * plain instance.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if ((object == null) || !getClass().equals(object.getClass())) {
            return false;
        }
        ColumnSettings columnSettings = (ColumnSettings) object;
        return name.equals(columnSettings.name) && 
                (width == columnSettings.width) && 
                (visible == columnSettings.visible) &&
                LogicUtils.areEqual(sorting, columnSettings.sorting) &&
                LogicUtils.areEqual(sortIndex, columnSettings.sortIndex) && 
                children.equals(columnSettings.children);
    }
    
    public final String getName() {
        return name;
    }

    public final int getWidth() {
        return width;
    }

    public final boolean isVisible() {
        return visible;
    }
    
    public final Sorting getSorting() {
        return sorting;
    }
    
    public final Integer getSortIndex() {
        return sortIndex;
    }

    public final List<ColumnSettings> getChildren() {
        return children;
    }
}
