/*
 * Each constant holds a charset name; SYSTEM_DEFAULT holds null, which getValue resolves to the
 * JVM default charset's name on every call.
 */
package org.evnovex.jaf.lang;

import java.nio.charset.Charset;

/**
 * Enumeration of encodings.
 */
public enum CharacterEncoding {
	SYSTEM_DEFAULT(null), ASCII("US-ASCII"), UTF8("UTF-8"), UTF16("UTF-16"), WINDOWS1251("windows-1251"), WINDOWS1252("windows-1252");

	private final String value;

	private CharacterEncoding(String value) {
		this.value = value;
	}

	public String getValue() {
		return value != null ? value : Charset.defaultCharset().name();
	}
}
