/*
 * Checks getUniqueFile on a file that already exists: x.txt becomes x_DUP0_.txt, with the marker
 * placed before the extension, and README, which has no extension, gets the marker appended.
 */
package org.evnovex.jaf.io;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsExTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void uniqueNamesKeepTheExtensionOrHaveNone() throws Exception {
		assertEquals("x_DUP0_.txt", FileUtilsEx.getUniqueFile(folder.newFile("x.txt")).getName());
		assertEquals("README_DUP0_", FileUtilsEx.getUniqueFile(folder.newFile("README")).getName());
	}
}
