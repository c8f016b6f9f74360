/*
 * Each constant maps a short name, which is also its EnumValue value, to one or more file
 * extensions and a MIME content type. The constructor rejects null or empty input, takes the first
 * extension as the default and keeps all extensions in an unmodifiable set. Content types may
 * repeat, as CSV and TEXT both use text/plain.
 */
package org.evnovex.jaf.io;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.ArrayUtilsEx;
import org.evnovex.jaf.lang.EnumValue;

/**
 * Defines types of files.
 */
public enum FileType implements EnumValue<String> {
	JPEG("JPG", new String[] { ".jpg", ".jpeg" }, "image/jpeg"), PNG("PNG", new String[] { ".png" }, "image/png"), BMP("BMP", new String[] { ".bmp" }, "image/bitmap"), TIFF("TIFF", new String[] { ".tif", ".tiff" }, "image/tiff"), GIF("GIF", new String[] { ".gif" }, "image/gif"), POSTSCRIPT("POSTSCRIPT", new String[] { ".ps", ".eps", ".ai" }, "application/postscript"), PDF(
			"PDF", new String[] { ".pdf" }, "application/pdf"), RTF("RTF", new String[] { ".rtf" }, "application/rtf"), HTML("HTML", new String[] { ".html", ".htm" }, "text/html"), XLS("XLS", new String[] { ".xls" }, "application/vnd.ms-excel"), XML("XML", new String[] { ".xml" }, "text/xml"), CSV(
			"CSV", new String[] { ".csv" }, "text/plain"), TEXT("TEXT", new String[] { ".txt" }, "text/plain");

	private String name;
	private String defExtension;
	private Set<String> extensions;
	private String contentType;

	private FileType(String name, String[] extensions, String contentType) {
		Validate.notNull(name);
		Validate.notNull(extensions);
		// This check guarantees that extensions[0] exists for the default extension.
		Validate.isTrue(extensions.length != 0);
		Validate.notNull(contentType);

		this.name = name;
		this.defExtension = extensions[0];
		// The set has no order, so the default is stored apart; JPEG gives the default .jpg and
		// the set {.jpg, .jpeg}.
		this.extensions = Collections.unmodifiableSet(ArrayUtilsEx.asSet(extensions));
		this.contentType = contentType;
	}

	/**
	 * @see EnumValue#getValue()
	 */
	public String getValue() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getDefExtension() {
		return defExtension;
	}

	public Set<String> getExtensions() {
		return extensions;
	}

	public String getContentType() {
		return contentType;
	}
}
