package org.evnovex.jaf.lang;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Extension to basic validation utilities.
 * 
 * @see Validate
 */
public class ValidateEx extends Validate
{
    private ValidateEx() {}

    /**
     * Validates that the argument is not a blank string.
     * 
     * @param string
     *            the object to check is not blank
     * @throws IllegalArgumentException
     *             if the string is blank
     */
    public static void notBlank( String string )
    {
        // Default message for callers that do not supply one.
        notBlank( string, "The validated string is blank" );
    }

    /**
     * Validates that the argument is not a blank string.
     * 
     * @param string
     *            the object to check is not blank
     * @param message
     *            the exception message if invalid
     * @throws IllegalArgumentException
     *             if the string is blank
     */
    public static void notBlank( String string, String message )
    {
        // Null, empty and whitespace-only strings all fail.
        if ( StringUtils.isBlank( string ) )
        {
            throw new IllegalArgumentException( message );
        }
    }
}
