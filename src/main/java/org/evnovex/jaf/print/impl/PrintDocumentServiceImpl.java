package org.evnovex.jaf.print.impl;

import java.io.File;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.io.FileType;
import org.evnovex.jaf.io.FileUtilsEx;
import org.evnovex.jaf.print.PrintDocumentService;

/**
 * Represents implementation of service for document printing supporting PostScript and PDF documents (PDF will be converted before printing with 'pdftops' command line tool).
 * @see PrintDocumentService
 */
public class PrintDocumentServiceImpl implements PrintDocumentService {

    @Override
    public void printDocument(final File documentFile, final String printerName) throws Exception {
        Validate.notNull(documentFile);

        PrintService printService = null;
        if (printerName != null) {
            // Only the first service matching the printer name is used. A name with no match
            // leaves the service null, and the method fails below.
            final PrintService [] printServices = PrintServiceLookup.lookupPrintServices(null, new HashPrintServiceAttributeSet(new PrinterName(printerName, null)));
            if (printServices.length != 0) {
                printService = printServices[0];
            }
        } else {
            printService = PrintServiceLookup.lookupDefaultPrintService();
        }

        if (printService == null) {
            throw new RuntimeException("Could not find printer");
        }

        // Convert PDF to PostScript
        final File file;
        // The extension is compared against the PDF extensions; anything else is sent unchanged,
        // so it must already be PostScript or another flavor the printer can autosense.
        if (FileType.PDF.getExtensions().contains(FileUtilsEx.getExtension(documentFile))) {
            // The temporary file name starts with the document's base name, padded to the three
            // characters a prefix needs. It is removed at JVM exit, not after printing, because the
            // print job may still read it.
            file = File.createTempFile(StringUtils.rightPad(FileUtilsEx.getNameWithoutExtension(documentFile), 3, '_'), FileType.POSTSCRIPT.getDefExtension());
            file.deleteOnExit();

            // A non-zero exit code from pdftops is treated as a failed conversion. The call blocks
            // until the tool finishes.
            if (Runtime.getRuntime().exec(new String [] { "pdftops", documentFile.getPath(), file.getPath() }).waitFor() != 0)
                throw new RuntimeException("Could not convert pdf to postscript");
        } else {
            file = documentFile;
        }

        // Print it
        final DocPrintJob printJob = printService.createPrintJob();
        printJob.print(new SimpleDoc(file.toURI().toURL(), DocFlavor.URL.AUTOSENSE, null), null);
    }

}
