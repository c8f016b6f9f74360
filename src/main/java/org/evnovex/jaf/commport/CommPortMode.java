package org.evnovex.jaf.commport;

/**
 * CommPort mode.
 */
public enum CommPortMode {

    /**
     * Port is opened for reading.
     */
    READ,

    /**
     * Port is opened for writing.
     */
    WRITE

}
