/*
 * Value object for a window's position, size and maximized flag; all fields are final and set only
 * by the constructor, and equals and hashCode both use all five, so equal settings hash alike.
 */
package org.evnovex.jaf.settings.user;

import java.io.Serializable;

/**
 * Immutable window placement: position, size and maximized state.
 */
public class WindowSettings implements Serializable {

    private static final long serialVersionUID = -6182385327365927142L;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final boolean maximized;

    public WindowSettings(int x, int y, int width, int height, boolean maximized) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maximized = maximized;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        WindowSettings windowSettings = (WindowSettings) obj;
        return (x == windowSettings.x) && (y == windowSettings.y) && (width == windowSettings.width) &&
                (height == windowSettings.height) && (maximized == windowSettings.maximized);
    }

    @Override
    public int hashCode() {
        // Folds x, y, width and height with factor 31, then doubles and adds the flag, so the
        // lowest bit is maximized; e.g. (1, 2, 3, 4, false) gives 31810 * 2 = 63620.
        return ((((x * 31) + y) * 31 + width) * 31 + height) * 2 + (maximized ? 1 : 0);
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final boolean isMaximized() {
        return maximized;
    }
}
