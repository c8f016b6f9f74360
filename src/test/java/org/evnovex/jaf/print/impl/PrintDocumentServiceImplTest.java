/*
 * Sends documents through PrintDocumentServiceImpl to a printer that writes its output to a file.
 * The printer is found through two system properties set before each test and cleared after it. A
 * PDF must arrive converted to PostScript, and other files must arrive unchanged. An unknown
 * printer name, or a PDF that cannot be read, ends in a RuntimeException with a fixed message.
 */
package org.evnovex.jaf.print.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Prints on the file printer stand-in (stubs: FilePrintServiceLookup), named by jaf.printer.name and
 * writing to jaf.printer.file.
 */
public class PrintDocumentServiceImplTest {

	/**
	 * The folder and all the files in it are deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File printed;

	@Before
	public void installPrinter() {
		// The printer writes each printed document here.
		printed = new File(folder.getRoot(), "printed.ps");
		System.setProperty("jaf.printer.name", "office");
		System.setProperty("jaf.printer.file", printed.getPath());
	}

	@After
	public void removePrinter() {
		// Cleared so that no later test finds the printer.
		System.clearProperty("jaf.printer.name");
		System.clearProperty("jaf.printer.file");
	}

	@Test
	public void printsPdfAsPostScript() throws Exception {
		// A base name shorter than a temporary file's prefix.
		File pdf = folder.newFile("42.pdf");
		Document document = new Document();
		// iText writes a one-page PDF to the file, which is complete once close is called.
		PdfWriter.getInstance(document, new FileOutputStream(pdf));
		document.open();
		document.add(new Paragraph("Invoice 42"));
		document.close();

		new PrintDocumentServiceImpl().printDocument(pdf, "office");
		// ISO-8859-1 maps each byte to one character, so the PostScript header is compared as raw
		// bytes.
		assertTrue(FileUtils.readFileToString(printed, "ISO-8859-1").startsWith("%!PS-Adobe"));
	}

	@Test
	public void otherDocumentsGoAsTheyAreAndUnknownPrintersFail() throws Exception {
		File postScript = folder.newFile("label.ps");
		FileUtils.writeStringToFile(postScript, "%!PS\nshowpage\n", "ISO-8859-1");
		// A null printer name still reaches the installed printer.
		new PrintDocumentServiceImpl().printDocument(postScript, null);
		assertEquals("%!PS\nshowpage\n", FileUtils.readFileToString(printed, "ISO-8859-1"));
		try {
			// No printer named "warehouse" exists, so printing fails.
			new PrintDocumentServiceImpl().printDocument(postScript, "warehouse");
			fail();
		} catch (RuntimeException expected) {
			assertEquals("Could not find printer", expected.getMessage());
		}
		// An empty file named .pdf cannot be converted.
		File broken = folder.newFile("broken.pdf");
		try {
			new PrintDocumentServiceImpl().printDocument(broken, "office");
			fail();
		} catch (RuntimeException expected) {
			assertEquals("Could not convert pdf to postscript", expected.getMessage());
		}
	}
}
