package org.evnovex.jaf.lang;

/**
 * Enumeration of line separators.
 */
public enum LineSeparator {
	SYSTEM_DEFAULT(null), WINDOWS("\r\n"), UNIX("\n"), MAC("\r");

	/**
	 * Null only for SYSTEM_DEFAULT, so read it through getValue rather than directly.
	 */
	private final String value;

	private LineSeparator(String value) {
		this.value = value;
	}

	public String getValue() {
		// SYSTEM_DEFAULT is resolved on each call, so it follows the JVM line separator.
		return value != null ? value : System.getProperty("line.separator");
	}
}
