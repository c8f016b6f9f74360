/*
 * Service contract that returns a sequence's next value, declared non-null.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;

import net.sf.oval.constraint.NotNull;

public interface SequenceGeneratorBO {

    @NotNull
    Serializable getNextVal();

}
