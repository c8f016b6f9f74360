package org.evnovex.jaf.lang;

import org.apache.commons.lang.Validate;

/**
 * Keeps references
 */
public class RefBean {
    //region Fields

    private final Object[] refs;
    private final int hashCode;

    //endregion Fields

    //region Constructors

    /**
     * Creates class instance
     *
     * @param refs References
     */
    public RefBean(Object... refs) {
        Validate.notNull(refs);

        // The array is cloned so that later changes to the caller's array do not affect equality
        // or the cached hash.
        this.refs = refs.clone();

        int hashCode = 0;
        for (Object ref : refs) {
            // The hash is a sum of element identity hashes, as equality is by identity, so changes
            // inside the referenced objects do not change it.
            hashCode += System.identityHashCode(ref);
        }
        this.hashCode = hashCode;
    }

    //endregion Constructors

    //region Overriden Methods

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && obj.getClass().equals(getClass())) {
            Object[] refs = ((RefBean) obj).refs;
            int refsCount = this.refs.length;
            if (refsCount != refs.length) {
                return false;
            }

            for (int i = 0; i != refsCount; i++) {
                // Elements are compared by identity, not equals. Equal beans therefore have
                // identical elements and hence equal hashes.
                if (this.refs[i] != refs[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    //endregion Overriden Methods
}
