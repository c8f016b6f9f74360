package org.evnovex.jaf.lang;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.beans.BeanUtilsEx;

/**
 * Extension to basic string utilities.<br>
 * <br>
 * Arguments are checked with {@link Validate}.
 * 
 * @see StringUtils
 */
public class StringUtilsEx extends StringUtils
{
    /**
     * Shared zero-length array, so callers need not allocate one for an empty result.
     */
    public static final String[] EMPTIES = new String[0];
    
    private StringUtilsEx() {}

    /**
     * Returns the second value if the first one is empty.
     */
    public static String ifEmpty( String value, String nextValue )
    {
        return (StringUtilsEx.isEmpty( value ) ? nextValue : value);
    }

    /**
     * Returns the first value if the first one is not empty or the second one
     * otherwise. Note that an IllegalArgumentException will be thrown if the
     * second string is empty.
     */
    public static String notEmpty( String value, String defValue )
    {
        // The default is checked first, so an empty default throws even when value itself is not
        // empty.
        if ( StringUtilsEx.isEmpty( defValue ) )
        {
            throw new IllegalArgumentException();
        }
        return (StringUtilsEx.isEmpty( value ) ? defValue : value);
    }

    /**
     * Returns the second value if the first one is blank.
     */
    public static String ifBlank( String value, String nextValue )
    {
        return (StringUtilsEx.isBlank( value ) ? nextValue : value);
    }

    /**
     * Returns the first value if the first one is not blank or the second one
     * otherwise. Note that an IllegalArgumentException will be thrown if the
     * second string is blank.
     */
    public static String notBlank( String value, String defValue )
    {
        // The default is checked first, so a blank default throws even when value itself is not
        // blank.
        if ( StringUtilsEx.isBlank( defValue ) )
        {
            throw new IllegalArgumentException();
        }
        return (StringUtilsEx.isBlank( value ) ? defValue : value);
    }

    /**
     * Extracts left substring.
     */
    public static String left( String string, int length )
    {
        Validate.notNull( string );
        // Zero or negative lengths are rejected; a length beyond the string returns the whole
        // string, e.g. left("abc", 5) gives "abc".
        Validate.isTrue( length > 0 );
        int strLength = string.length();
        return string.substring( 0, (length < strLength) ? length : strLength );
    }

    /**
     * Extracts right substring.
     */
    public static String right( String string, int length )
    {
        Validate.notNull( string );
        Validate.isTrue( length > 0 );
        int strLength = string.length();
        // With "abcde" and length 2 the start is 5 - 2 = 3, giving "de"; a length beyond the
        // string returns the whole string.
        return string.substring( (length < strLength) ? strLength - length : 0, strLength );
    }

    /**
     * Extracts a last substring created by a given delimiter character.<br>
     * <p>
     * Example: <code>
     *   StringUtilsEx.lastSubstring( "root.child", '.' ) => "child"
     * </code>
     */
    public static String lastSubstring( String string, char delimiter )
    {
        Validate.notNull( string );
        // If the delimiter is absent, lastIndexOf gives -1, so the whole string is returned.
        return string.substring( string.lastIndexOf( delimiter ) + 1 );
    }

    /**
     * Replicates a string the given number of times, separating the copies
     * by the insertion string.
     */
    public static String replicate( String string, String insertion, int times )
    {
        // Only one of string and insertion may be null; a null one is treated as "".
        Validate.isTrue( (string != null) || (insertion != null) );

        if ( times == 0 )
        {
            return "";
        }

        if ( string == null )
        {
            string = "";
        }
        if ( insertion == null )
        {
            insertion = "";
        }
        StringBuilder sb = new StringBuilder( string );
        // The first copy is already in the builder, so each pass adds insertion plus one more
        // copy. replicate("a", "-", 3) gives "a-a-a".
        for ( int i = 1; i != times; i = i + 1 )
        {
            sb.append( insertion );
            sb.append( string );
        }
        return sb.toString();
    }

    /**
     * Removes white space characters from the beginning of a string.
     */
    public static String ltrim( String string )
    {
        Validate.notNull( string );
        return trim( string, true, false );
    }

    /**
     * Removes white space characters from the end of a string.
     */
    public static String rtrim( String string )
    {
        Validate.notNull( string );
        return trim( string, false, true );
    }

    /**
     * Removes white space characters from the beginning and/or the end of a
     * string.
     */
    private static String trim( String string, boolean left, boolean right )
    {
        Validate.notNull( string );
        Validate.isTrue( left || right );
        int length = string.length();
        // These starting values mean no non-whitespace character was found: leftIndex stays at
        // length and rightIndex stays at -1.
        int leftIndex = length;
        int rightIndex = -1;
        if ( left )
        {
            for ( int i = 0; i != length; ++i )
            {
                char c = string.charAt( i );
                if ( !Character.isWhitespace( c ) )
                {
                    leftIndex = i;
                    break;
                }
            }
        }
        if ( right && (!left || (leftIndex < length - 1)) )
        {
            for ( int i = length - 1; i != -1; --i )
            {
                char c = string.charAt( i );
                if ( !Character.isWhitespace( c ) )
                {
                    rightIndex = i;
                    break;
                }
            }
        }
        String trimmed;
        if ( (left && (leftIndex != 0)) || (right && (rightIndex != length - 1)) )
        {
            // Both markers still at their starting values mean the string is all whitespace, so
            // the result is "".
            if ( (left && (leftIndex != length)) || (right && (rightIndex != -1)) )
            {
                trimmed = string.substring( (left ? leftIndex : 0), (right ? rightIndex + 1 : length) );
            }
            else
            {
                trimmed = "";
            }
        }
        else
        {
            // Nothing needs stripping, so the same instance is returned.
            trimmed = string;
        }
        return trimmed;
    }

    /**
     * Replaces multiple (subsequent) white space characters by the first of
     * them.<br>
     * <br>
     * Leading and trailing white space of the given string is stripped.
     * 
     * @param string
     *            The string that will be changed.
     */
    public static String ftrim( String string )
    {
        Validate.notNull( string );

        // After the outer trim the first and last characters are not whitespace, so the scan can
        // start at index 1.
        String trimmed = string.trim();
        int length = trimmed.length();
        // A trimmed string of two characters or fewer cannot hold a run of two whitespace
        // characters, so it is returned as is.
        if ( length > 2 )
        {
            StringBuilder sb = null;
            boolean inWhitespace = false;
            for ( int i = 1; i != length; ++i )
            {
                char c = trimmed.charAt( i );
                if ( Character.isWhitespace( c ) )
                {
                    if ( inWhitespace )
                    {
                        // The builder is created only at the first redundant whitespace, copying
                        // the prefix before it. Strings without runs are returned without copying.
                        if ( sb == null )
                        {
                            sb = new StringBuilder();
                            sb.append( trimmed, 0, i );
                        }
                        // Later characters of a whitespace run are dropped and only the first is
                        // kept, e.g. "a \t b" becomes "a b".
                        continue;
                    }
                    inWhitespace = true;
                }
                else
                {
                    inWhitespace = false;
                }
                if ( sb != null )
                {
                    sb.append( c );
                }
            }
            if ( sb != null )
            {
                trimmed = sb.toString();
            }
        }
        return trimmed;
    }

    /**
     * Creates a string by concatenating all properties given by name of the
     * objects returned by an iterator.<br>
     * Null objects and null property values are omitted in the result.
     * 
     * @param iterator
     *            The iterator to iterate over during the join.
     * @param propertyName
     *            The name of the property to fetch from each object.
     * @param separator
     *            The string that separates the values.
     */
    public static String join( Iterator<?> iterator, String propertyName, String separator )
    {
        Validate.notNull( propertyName );

        if ( iterator == null )
        {
            // A null iterator gives null rather than "", so callers can tell no input from input
            // that yields no values.
            return null;
        }

        if ( separator == null )
        {
            separator = "";
        }
        StringBuilder buf = new StringBuilder( 256 );
        boolean isFirst = true;
        while ( iterator.hasNext() )
        {
            Object obj = iterator.next();
            if ( obj != null )
            {
                Object value = BeanUtilsEx.getPropertyValue( obj, propertyName );
                if ( value != null )
                {
                    // The separator is written only between values that are appended, so skipped
                    // nulls leave no doubled separators.
                    if ( !isFirst )
                    {
                        buf.append( separator );
                    }
                    buf.append( value );
                    isFirst = false;
                }
            }
        }
        return buf.toString();
    }

    /**
     * Creates a string by concatenating all string properties given by name in
     * an array.<br>
     * Null elements and null property values are omitted in the result.
     * 
     * @param array
     *            The array of objects which property strings to join.
     * @param propertyName
     *            The name of the property to fetch before joining the string
     *            representation of that property.
     * @param separator
     *            The string that separates the values.
     * @see #join(Object[],String)
     */
    public static String join( Object[] array, String propertyName, String separator )
    {
        Validate.notNull( propertyName );

        if ( array == null )
        {
            // A null array gives null, while an empty array gives "".
            return null;
        }

        if ( separator == null )
        {
            separator = "";
        }
        StringBuilder buf = new StringBuilder( 256 );
        boolean isFirst = true;
        for ( Object element : array )
        {
            if ( element != null )
            {
                Object value = BeanUtilsEx.getPropertyValue( element, propertyName );
                if ( value != null )
                {
                    if ( !isFirst )
                    {
                        buf.append( separator );
                    }
                    buf.append( value );
                    isFirst = false;
                }
            }
        }
        return buf.toString();
    }

    /**
     * Gets a string representation of all tokens from a string without
     * preserving delimeters.
     */
    public static String[] getTokens( String string, String delimeters )
    {
        Validate.notNull( string );
        Validate.notEmpty( delimeters );

        return getTokens( string, delimeters, false );
    }

    /**
     * Gets a string representation of all tokens from a string. If allTokens
     * is set, empty tokens are kept for leading, trailing and adjacent
     * delimeters.<br>
     * See class {@link StringTokenizer} for further information about the
     * parameters.
     */
    public static String[] getTokens( String string, String delimeters, boolean allTokens )
    {
        Validate.notNull( string );
        Validate.notEmpty( delimeters );

        List<String> tokens = new ArrayList<String>();
        boolean lastDelimiter = false;
        // With allTokens set, StringTokenizer also returns each delimiter as a token of one
        // character.
        StringTokenizer stringTokenizer = new StringTokenizer( string, delimeters, allTokens );
        while ( stringTokenizer.hasMoreElements() )
        {
            String token = stringTokenizer.nextToken();
            // A token of one character that occurs in delimeters is treated as a delimiter, not as
            // text.
            boolean delimiter = (allTokens && (token.length() == 1) && (delimeters.indexOf( token ) != -1));
            if ( !delimiter )
            {
                tokens.add( token );
            }
            else if ( tokens.isEmpty() || lastDelimiter )
            {
                tokens.add( "" );
            }
            lastDelimiter = delimiter;
        }
        // A trailing delimiter adds a final empty token.
        if ( lastDelimiter )
        {
            tokens.add( "" );
        }
        return CollectionUtilsEx.toArray( tokens, String.class );
    }

    /**
     * Returns the string in upper case, or null if the string is null.
     */
    public static String getNAUString( String string )
    {
        return ((string != null) ? string.toUpperCase() : null);
    }

    /**
     * Returns the string in lower case, or null if the string is null.
     */
    public static String getNALString( String string )
    {
        return ((string != null) ? string.toLowerCase() : null);
    }
}
