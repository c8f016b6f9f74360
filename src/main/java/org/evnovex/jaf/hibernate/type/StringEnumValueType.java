/*
 * Declares VARCHAR as the single SQL column type for string-valued enums handled by
 * AbstractEnumValueType.
 */
package org.evnovex.jaf.hibernate.type;

import java.sql.Types;

public class StringEnumValueType extends AbstractEnumValueType<String> {

    @Override
    public int[] sqlTypes() {
        return new int[] { Types.VARCHAR };
    }
}
