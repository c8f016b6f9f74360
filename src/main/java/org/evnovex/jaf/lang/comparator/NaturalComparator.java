package org.evnovex.jaf.lang.comparator;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang.Validate;

/**
 * Comparator on natural string sorting order (where "Ten" > "9" < "Nine").
 */
public final class NaturalComparator<T> implements Comparator<T>, Serializable {
    /**
     * Serialisable so it can be kept inside serialised sorted collections.
     */
    private static final long serialVersionUID = -429731065816759239L;

    private final boolean ignoreCase;

    /**
     * Constructs case-sensitive instance.
     */
    public NaturalComparator() {
        this(false);
    }

    /**
     * Constructs instance with specified case-sensitivity.
     * 
     * @param ignoreCase
     *            is case should be ignored
     */
    public NaturalComparator(final boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * Returns hashCode related to concrete type of comparator.
     */
    @Override
    public int hashCode() {
        // Depends only on the class, which matches equals, because equal instances always share a
        // class.
        return getClass().hashCode();
    }

    /**
     * Compares equality with the given object.
     *
     * @return <tt>true</tt> if o object is NaturalComparator with the same
     *         case-sensitivity and both are of same class.
     * 
     * @see #hashCode()
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        return getClass().equals(o.getClass()) && (ignoreCase == ((NaturalComparator<?>) o).ignoreCase);
    }

    /**
     * Compares two objects.
     * <p>
     * This implementation uses <i>"toString"</i> on given objects to gain a
     * base comparable string and then performs a natural comparison on it.
     * </p>
     * <p>
     * Comparison order is the following:
     * <ol>
     * <li>Same objects are equal, <tt>null</tt> is less than any other object.
     * <li>Trimmed toString values are compared naturally: runs of white-spaces
     * are collapsed, leading zeros of numbers are dropped and longer digit
     * runs are greater.
     * <li>If equal, trimmed toString values are compared by casing.
     * <li>If still equal, raw toString values are compared by casing.
     * </ol>
     * </p>
     *
     * @return negative if first object is less than second, positive vice
     *         versa, if of the same order - <tt>0</tt>.
     */
    @Override
    public int compare(final T o1, final T o2) {
        // Also covers two nulls, so at most one of the checks below can see null.
        if (o1 == o2) {
            return 0;
        }

        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }

        final String s1 = o1.toString();
        final String s2 = o2.toString();
        final String ts1 = s1.trim();
        final String ts2 = s2.trim();
        final String ns1 = getNaturalString(ts1);
        final String ns2 = getNaturalString(ts2);

        // Different inputs can give the same natural string, such as "a 7" and "a  007". The
        // trimmed strings and then the raw strings break the tie.
        int result = compareNatural(ns1, ns2);
        if (result == 0) {
            result = compareCasing(ts1, ts2);
            if (result == 0) {
                result = compareCasing(s1, s2);
            }
        }

        return result;
    }

    /**
     * Never returns null. Drops leading spaces, turns each run of spaces into one space and drops
     * leading zeros but keeps a lone zero: "x  007" becomes "x 7" and "00" becomes "0".
     */
    private String getNaturalString(final String string) {
        if (string == null) {
            return "";
        }

        final StringBuilder natural = new StringBuilder();
        for (int i = 0; i != string.length(); i++) {
            final char c = string.charAt(i);
            final char nc = string.length() > (i + 1) ? string.charAt(i + 1) : '\0';

            final char pc = (natural.length() == 0) ? '\0' : natural.charAt(natural.length() - 1);

            if (Character.isSpaceChar(c)) {
                if ((pc != '\0') && (Character.isDigit(pc) || !Character.isSpaceChar(pc))) {
                    natural.append(' ');
                }
            } else if (Character.isDigit(c)) {
                // A zero is dropped only when the output so far does not end in a digit and
                // another digit follows, so "100" keeps its zeros.
                if (c != '0' || Character.isDigit(pc) || !Character.isDigit(nc)) {
                    natural.append(c);
                }
            } else {
                natural.append(c);
            }
        }

        return natural.toString();
    }

    /**
     * Digit runs of equal length are compared character by character, which gives numeric order. A
     * run that goes on in only one string makes that string greater: "a9" is less than "a10".
     */
    private int compareNatural(final String ns1, final String ns2) {
        Validate.notNull(ns1);
        Validate.notNull(ns2);

        int result = 0;
        final int length1 = ns1.length();
        final int length2 = ns2.length();
        final int maxLength = Math.max(length1, length2);
        boolean digits = false;
        for (int i = 0; i != maxLength; i++) {
            final char c1 = (i < length1) ? ns1.charAt(i) : '\0';
            final char c2 = (i < length2) ? ns2.charAt(i) : '\0';

            final boolean d1 = Character.isDigit(c1);
            final boolean d2 = Character.isDigit(c2);

            // While both strings are inside a digit run, comparison waits until a run ends, so
            // that run lengths decide first.
            if ((d1 || d2) && !(d1 ^ d2)) {
                digits = true;
                continue;
            }

            if (d1 ^ d2) {
                if (digits) {
                    // The side still reading digits holds the longer number.
                    return d2 ? -1 : 1;
                }
                break;
            }

            // Past the end of the shorter string, its whole text is used.
            result = compareCasing(ns1.substring(0, (i < length1) ? (i + 1) : length1), ns2.substring(0, (i < length2) ? (i + 1) : length2));
            if (result != 0) {
                break;
            }

            digits = false;
        }

        return (result != 0) ? result : compareCasing(ns1, ns2);
    }

    /**
     * Validate throws IllegalArgumentException on null.
     */
    private int compareCasing(final String s1, final String s2) {
        Validate.notNull(s1);
        Validate.notNull(s2);

        return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
    }
}
