/*
 * Two constants, each carrying a one-letter string value that getValue returns; BETA is stored as
 * "b".
 */
package org.evnovex.jaf.hibernate.testdomain;

import org.evnovex.jaf.lang.EnumValue;

public enum Kind implements EnumValue<String> {
	ALPHA("a"), BETA("b");

	private final String value;

	Kind(String value) { this.value = value; }

	public String getValue() { return value; }
}
