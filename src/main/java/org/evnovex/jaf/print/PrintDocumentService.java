package org.evnovex.jaf.print;

import java.io.File;

/**
 * Represents service for a document printing.
 */
public interface PrintDocumentService {

    /**
     * Prints document.
     * @param documentFile Document file.
     * @param printerName  Printer name or {@code null} for a default printer.
     * @throws Exception Printing failed.
     */
    void printDocument(final File documentFile, final String printerName) throws Exception;

}
