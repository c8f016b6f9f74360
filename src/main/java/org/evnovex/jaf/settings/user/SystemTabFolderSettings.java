/*
 * Holds a tab folder's two weights and its minimized flag as an immutable value, and clones the
 * weights array both on the way in and on the way out.
 */
package org.evnovex.jaf.settings.user;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.Validate;

public class SystemTabFolderSettings implements Serializable {

    private static final long serialVersionUID = 6975386995129580677L;
    
    private final int[] weights;
    private final boolean minimized;

    public SystemTabFolderSettings(int[] weights, boolean minimized) {
        // A null array or any length other than two fails here, and the && short-circuit keeps the
        // length check from running on null.
        Validate.isTrue((weights != null) && (weights.length == 2));
        this.weights = weights.clone();
        this.minimized = minimized;
    }

    public final int[] getWeights() {
        return weights.clone();
    }

    public final boolean isMinimized() {
        return minimized;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        SystemTabFolderSettings systemTabFolderSettings = (SystemTabFolderSettings) obj;
        // Arrays.equals compares contents, so two instances built from separate arrays holding {1,
        // 2} are equal.
        return Arrays.equals(weights, systemTabFolderSettings.weights) && (minimized == systemTabFolderSettings.minimized);
    }
}
