package org.evnovex.jaf.lang;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.lang.annotation.ValueFormatPattern;

/**
 * Context for string resources operations
 */
public class StringResources {
    //region Constants

    /**
     * Prefix for string reference
     */
    public static final String REFERENCE_PREFIX = "@";

    private static final char MESSAGE_FORMAT_MARK = '{';

    //endregion Constants

    //region Fields

    private final List<String> bundleBaseNames;
    /**
     * Caches bundles per locale for the life of this instance. Access is guarded by synchronizing
     * on the map itself.
     */
    private final Map<Locale, ResourceBundle[]> localeResourceBundles;

    //endregion Fields

    //region Constructors

    /**
     * Creates instance of context
     *
     * @param bundleBaseNames List of bundle names
     */
    public StringResources(String... bundleBaseNames) {
        Validate.notEmpty(bundleBaseNames);

        this.bundleBaseNames = Collections.unmodifiableList(Arrays.asList(bundleBaseNames));
        localeResourceBundles = new HashMap<Locale, ResourceBundle[]>();
    }

    //endregion Constructors

    /**
     * Gets list of base names for resource bundles
     *
     * @return List of base names for resource bundles
     */
    public final List<String> getBundleBaseNames() {
        return bundleBaseNames;
    }


    //region Instance Methods (String resources handlings)

    /**
     * Gets string from resources
     *
     * @param name Resource string key
     * @return If <b>name</b> found in resources then reference value of <b>name</b>, otherwise null
     */
    public String getString(String name) {
        Validate.notNull(name);

        return getString(name, null);
    }

    /**
     * Gets string from resources
     *
     * @param locale Resource locale
     * @param name   Resource string key
     * @return If <b>name</b> found in resources then reference value of <b>name</b>, otherwise null
     */
    public String getString(Locale locale, String name) {
        Validate.notNull(locale);
        Validate.notNull(name);

        return getString(locale, name, null);
    }

    /**
     * Gets string from resources
     *
     * @param name     Resource string key
     * @param defValue Default value
     * @return If <b>name</b> found in resources then reference value of <b>name</b>, otherwise <b>defValue</b>
     */
    public String getString(String name, String defValue) {
        Validate.notNull(name);

        return getString(BaseUserContext.getCurrentLocale(), name, defValue);
    }

    /**
     * Gets string from resources
     *
     * @param locale   Resource locale
     * @param name     Resource string key
     * @param defValue Default value
     * @return If <b>name</b> found in resources then reference value of <b>name</b>, otherwise <b>defValue</b>
     */
    public String getString(Locale locale, String name, String defValue) {
        Validate.notNull(locale);
        Validate.notNull(name);

        ResourceBundle[] resourceBundles;
        synchronized (localeResourceBundles) {
            resourceBundles = localeResourceBundles.get(locale);
            if (resourceBundles == null) {
                int resourceBundlesCount = bundleBaseNames.size();
                resourceBundles = new ResourceBundle[resourceBundlesCount];

                for (int i = 0; i != resourceBundlesCount; i++) {
                    String bundleBaseName = bundleBaseNames.get(i);
                    ResourceBundle resourceBundle;
                    try {
                        // No-fallback control avoids picking up the default-locale bundle for a
                        // missing locale. If the bundle for the locale is missing, the root bundle
                        // is used instead.
                        resourceBundle = ResourceBundle.getBundle(bundleBaseName, locale,
                                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                    } catch (MissingResourceException exception) {
                        // If the root bundle is missing too, the MissingResourceException
                        // propagates to the caller.
                        resourceBundle = ResourceBundle.getBundle(bundleBaseName, Locale.ROOT);
                    }
                    resourceBundles[i] = resourceBundle;
                }
                localeResourceBundles.put(locale, resourceBundles);
            }
        }
        return getString(locale, name, defValue, resourceBundles, null);
    }

    /**
     * Looks up name in bundle order; the first bundle that has the key wins, even if a later
     * bundle also has it.
     */
    private String getString(Locale locale, String name, String defValue, ResourceBundle[] resourceBundles, Set<String> names) {
        Validate.notNull(locale);
        Validate.notNull(name);
        Validate.notNull(resourceBundles);

        // names holds the keys already visited along a reference chain. Meeting one again means a
        // cycle, for example a = "@b" and b = "@a".
        if (names != null && names.contains(name)) {
            throw new RuntimeException(String.format("Reference to resource string with key '%s' is looped", name));
        }

        String resourceString = null;
        for (ResourceBundle resourceBundle : resourceBundles) {
            try {
                resourceString = resourceBundle.getString(name);
            } catch (MissingResourceException exception) {
                continue;
            }

            // A value starting with the prefix after trimming, such as " @title", is resolved as a
            // reference to the key "title".
            if (resourceString.trim().startsWith(REFERENCE_PREFIX)) {
                // Resolve reference
                if (names == null) {
                    names = new HashSet<String>();
                }
                names.add(name);
                // If the referenced key is missing, the raw text, including "@", is returned as
                // the default.
                resourceString = getString(locale, resourceString.trim().substring(REFERENCE_PREFIX.length()), resourceString, resourceBundles, names);
            }
            break;
        }
        return resourceString != null ? resourceString : defValue;
    }

    //endregion Instance Methods (String resources handlings)

    //region Instance Methods (Arguments resolving)

    /**
     * Resolves string
     *
     * @param string String
     * @return If <b>string</b> is string reference then string of reference, otherwise <b>string</b>
     */
    public String getResolvedString(String string) {
        Validate.notNull(string);

        return getResolvedString(BaseUserContext.getCurrentLocale(), string);
    }

    /**
     * Resolves string
     *
     * @param locale Resource locale
     * @param string String
     * @return If <b>string</b> is string reference then string of reference, otherwise <b>string</b>
     */
    public String getResolvedString(Locale locale, String string) {
        Validate.notNull(locale);
        Validate.notNull(string);

        // Here, unlike bundle values, the prefix is not trimmed first; a string that does not
        // resolve comes back unchanged, prefix included.
        return string.startsWith(REFERENCE_PREFIX) ? getString(locale, string.substring(REFERENCE_PREFIX.length()), string) : string;
    }

    /**
     * Prepares parameters arguments to output
     *
     * @param params Parameters
     * @return Prepared parameters
     */
    public Object[] getResolvedParams(Object... params) {
        Validate.notNull(params);

        return getResolvedParams(BaseUserContext.getCurrentLocale(), params);
    }

    /**
     * Prepares parameters arguments to output
     *
     * @param locale Resource locale
     * @param params Parameters
     * @return Prepared parameters
     */
    public Object[] getResolvedParams(Locale locale, Object... params) {
        Validate.notNull(locale);
        Validate.notNull(params);

        // An empty params array gives null rather than an empty array.
        Object[] resolvedArguments = null;
        int parametersCount = params.length;
        if (parametersCount != 0) {
            resolvedArguments = new Object[parametersCount];
            for (int i = 0; i != parametersCount; i++) {
                Object param = params[i];
                Object resolvedParam = null;
                if (param != null) {
                    if (param instanceof String) {
                        resolvedParam = getResolvedString(locale, (String) param);
                    } else {
                        Class<?> paramType = param.getClass();
                        if (TypeUtils.isDateOrTimeType(paramType)) {
                            // Date and time values are turned into Date so MessageFormat can apply
                            // its own date styles to them.
                            resolvedParam = DateUtilsEx.convert(param, Date.class);
                        } else if (TypeUtils.isBooleanType(paramType) || TypeUtils.isNumericType(paramType) || TypeUtils.isCharacterType(paramType)) {
                            resolvedParam = param;
                        } else if (paramType.isArray() || param instanceof Collection<?>) {
                            Collection<?> paramItems;
                            if (paramType.isArray()) {
                                // Primitive arrays are boxed first, because Arrays.asList on them
                                // would yield a single-element list.
                                paramItems = Arrays.asList(paramType.getComponentType().isPrimitive() ? ArrayUtilsEx.toObject(param) : (Object[]) param);
                            } else {
                                //noinspection ConstantConditions
                                paramItems = (Collection<?>) param;
                            }

                            StringBuilder sb = null;
                            for (Object paramItem : paramItems) {
                                if (sb == null) {
                                    sb = new StringBuilder();
                                } else {
                                    sb.append(", ");
                                }

                                // Null items leave an empty slot; for example [1, null] gives
                                // "['1', ]", and an empty collection gives "[]".
                                if (paramItem != null) {
                                    sb.append('\'');
                                    sb.append(formatValue(locale, paramItem, null));
                                    sb.append('\'');
                                }
                            }
                            resolvedParam = '[' + ((sb != null) ? sb.toString() : "") + ']';
                        } else {
                            resolvedParam = formatValue(locale, param, null);
                        }
                    }
                }
                resolvedArguments[i] = resolvedParam;
            }
        }
        return resolvedArguments;
    }

    /**
     * Gets value with format of specified pattern
     *
     * @param value   Value
     * @param pattern Pattern
     * @return Formatted value text
     */
    public String formatValue(Object value, String pattern) {
        Validate.notNull(value);

        return formatValue(BaseUserContext.getCurrentLocale(), value, pattern);
    }

    /**
     * Gets value with format of specified pattern
     *
     * @param locale  Resource locale
     * @param value   Value
     * @param pattern Pattern
     * @return Formatted value text
     */
    public String formatValue(Locale locale, Object value, String pattern) {
        Validate.notNull(locale);
        Validate.notNull(value);

        String textValue = null;
        String resolvedPattern = pattern;

        Class<?> valueType = value.getClass();
        // A pattern given explicitly wins; the ValueFormatPattern annotation on the value's class
        // is used only when none is given.
        if (StringUtils.isEmpty(resolvedPattern)) {
            ValueFormatPattern valueFormatPattern = valueType.getAnnotation(ValueFormatPattern.class);
            if (valueFormatPattern != null) {
                resolvedPattern = valueFormatPattern.value();
            }
        }

        if (!StringUtils.isEmpty(resolvedPattern)) {
            resolvedPattern = getResolvedString(locale, resolvedPattern);
            // Patterns containing "{" are MessageFormat patterns with the value as argument {0};
            // other patterns are used as date or decimal patterns.
            if (resolvedPattern.indexOf(MESSAGE_FORMAT_MARK) != -1) {
                textValue = new MessageFormat(resolvedPattern, locale).format(new Object[]{value});
            } else {
                if (TypeUtils.isDateOrTimeType(valueType)) {
                    // The pattern is passed through SimpleDateFormat and then given to Joda, so it
                    // must use pattern letters both accept.
                    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(new SimpleDateFormat(resolvedPattern, locale).toPattern()).withLocale(locale);
                    if (value instanceof ReadablePartial) {
                        textValue = dateTimeFormatter.print((ReadablePartial) value);
                    } else if (value instanceof ReadableInstant) {
                        textValue = dateTimeFormatter.print((ReadableInstant) value);
                    } else if (value instanceof Date) {
                        textValue = dateTimeFormatter.print(((Date) value).getTime());
                    } else {
                        // Any date or time type other than the three handled above is assumed to
                        // be a Calendar; anything else throws ClassCastException.
                        textValue = dateTimeFormatter.print(((Calendar) value).getTime().getTime());
                    }
                } else if (TypeUtils.isNumericType(valueType)) {
                    textValue = new DecimalFormat(resolvedPattern, new DecimalFormatSymbols(locale)).format(value);
                }
            }
        }
        // The result is resolved again, so a formatted value or toString starting with "@" is
        // looked up as a resource key.
        return getResolvedString(locale, textValue != null ? textValue : value.toString());
    }

    /**
     * Gets formatted message
     *
     * @param pattern Pattern
     * @param params  Parameters
     * @return Formatted message
     */
    public String formatMessage(String pattern, Object... params) {
        Validate.notNull(pattern);
        Validate.notNull(params);

        return formatMessage(BaseUserContext.getCurrentLocale(), pattern, params);
    }

    /**
     * Gets formatted message
     *
     * @param locale  Resource locale
     * @param pattern Pattern
     * @param params  Parameters
     * @return Formatted message
     */
    public String formatMessage(Locale locale, String pattern, Object... params) {
        Validate.notNull(locale);
        Validate.notNull(pattern);
        Validate.notNull(params);

        // The pattern is resolved before formatting, and the output is resolved once more, so a
        // message that formats to "@key" is itself replaced.
        return getResolvedString(locale,
                new MessageFormat(getResolvedString(locale, pattern), locale).format(getResolvedParams(locale, params)));
    }

    //endregion Instance Methods (Arguments resolving)
}
