package org.evnovex.jaf.commport;

/**
 * CommPort constants.
 */
public interface CommPortConstants {

    /**
     * Default service port.
     */
    public static final int DEFAULT_SERVICE_PORT = 1973;

    /**
     * CommPort protocol encoding.
     */
    public static final String PROTOCOL_ENCODING = "UTF8";

}
