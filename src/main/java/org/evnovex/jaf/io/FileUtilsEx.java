package org.evnovex.jaf.io;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Utilitarian class for working with files.
 */
public class FileUtilsEx extends FileUtils {
	public static final char EXTENSION_CHAR = '.';
	public static final String DEFAULT_DUPLICATE_FORMAT_PATTERN = "{0}_DUP{1,number,#########0}_{2}";

	private FileUtilsEx() {
	}

	/**
	 * Obtains extension of the file name.
	 */
	public static String getExtension(File file) {
		Validate.notNull(file);

		return getExtension(file.getName());
	}

	/**
	 * Obtains extension of the file name.
	 */
	public static String getExtension(String filePath) {
		Validate.notNull(filePath);

		String fileName = getFileName(filePath);
		int extensionIndex = fileName.lastIndexOf(EXTENSION_CHAR);
		// The extension keeps its leading dot: "a/b.tar.gz" gives ".gz". Returns null when the
		// name has no dot, so callers must check for it.
		return extensionIndex != -1 ? fileName.substring(extensionIndex) : null;
	}

	/**
	 * Obtains file name excluding its extension.
	 */
	public static String getNameWithoutExtension(File file) {
		Validate.notNull(file);

		return getNameWithoutExtension(file.getName());
	}

	/**
	 * Obtains file name excluding its extension.
	 */
	public static String getNameWithoutExtension(String filePath) {
		Validate.notNull(filePath);

		String fileName = getFileName(filePath);
		int extensionIndex = fileName.lastIndexOf(EXTENSION_CHAR);
		// Only the last dot is stripped: "b.tar.gz" gives "b.tar", and ".profile" gives "".
		return extensionIndex != -1 ? fileName.substring(0, extensionIndex) : fileName;
	}

	/**
	 * Obtains file name.
	 */
	public static String getFileName(String filePath) {
		Validate.notNull(filePath);

		int pathDelimiterIndex = getPathDelimeterIndex(filePath);
		return pathDelimiterIndex != -1 ? filePath.substring(pathDelimiterIndex + 1) : filePath;
	}

	/**
	 * Obtains the prefix of the path of the file excluding the file name.
	 */
	public static String getPath(String filePath) {
		Validate.notNull(filePath);

		int pathDelimiterIndex = getPathDelimeterIndex(filePath);
		// Returns "" for a bare file name, and the delimiter itself is not included: "a/b/c.txt"
		// gives "a/b".
		return pathDelimiterIndex != -1 ? filePath.substring(0, pathDelimiterIndex) : "";
	}

	/**
	 * Creates unique file description according to the given file
	 * description. Returns the object of <code> File </code> class for the
	 * specified file if there is no file with that description. In other case
	 * returns the object of <code> File </code> class for the specified with
	 * unique name file in the same directory.
	 */
	public static File getUniqueFile(File file) {
		Validate.notNull(file);

		return getUniqueFile(file, DEFAULT_DUPLICATE_FORMAT_PATTERN);
	}

	/**
	 * Creates unique file description according to the given file
	 * description. Returns the object of <code> File </code> class for the
	 * specified file if there is no file with that description. In other case
	 * returns the object of <code> File </code> class for the specified with
	 * unique name file in the same directory.
	 */
	public static File getUniqueFile(File file, String duplicateFormatPattern) {
		Validate.notNull(file);
		Validate.notEmpty(duplicateFormatPattern);

		File uniqueFile = file;
		if (file.exists()) {
			File folder = file.getParentFile();
			String fileNameWithoutExtension = getNameWithoutExtension(file);
			String fileNameExtension = StringUtils.defaultString(getExtension(file));

			int duplicateNumber = 0;
			do {
				// Counting starts at 0, so with the default pattern "x.txt" first becomes
				// "x_DUP0_.txt"; the extension keeps its dot. When there is no extension the third
				// argument is empty. The check and the later use are separate steps, so another
				// process may still create the file in between.
				uniqueFile = new File(folder, MessageFormat.format(duplicateFormatPattern, fileNameWithoutExtension, duplicateNumber++, fileNameExtension));
			} while (uniqueFile.exists());
		}

		return uniqueFile;
	}

	/**
	 * Creates new temporary directory with unique name using the specified
	 * <code> prefix </code> string as beginning of the file name.
	 */
	public static File createTempDirectory(String prefix) throws IOException {
		Validate.notNull(prefix);
		Validate.isTrue(prefix.length() >= 3);

		return createTempDirectory(prefix, null);
	}

	/**
	 * A null directory makes File.createTempFile use the default temporary directory. The prefix
	 * needs at least 3 characters because File.createTempFile requires that.
	 */
	public static File createTempDirectory(String prefix, File directory) throws IOException {
		Validate.notNull(prefix);
		Validate.isTrue(prefix.length() >= 3);

		File tempDirectory;
		do {
			// Creates a uniquely named empty file, then swaps it for a directory; it retries when
			// either step fails, so a persistent failure loops forever.
			tempDirectory = File.createTempFile(prefix, "", directory);
		} while (!tempDirectory.delete() || !tempDirectory.mkdir());

		return tempDirectory;
	}

	private static int getPathDelimeterIndex(String filePath) {
		// Both '/' and '\\' count as separators whatever the platform; -1 means neither occurs.
		return Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
	}
}
