/*
 * Merges the pages of several PDF files, in order, into one A4 PDF using iText. Inputs are checked
 * first, including that none resolves to the result file. Each input page is imported onto its own
 * fresh output page; in landscape mode it is drawn through a 270-degree rotation onto a rotated A4
 * page. The output is flushed and closed in a finally block, and iText's DocumentException is
 * rethrown as IOException.
 */
package org.evnovex.jaf.support.itext;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.Validate;

public class PdfUtils {

    public enum Orientation {

        PORTRAIT, LANDSCAPE
    }

    // rotation by 270 degrees; the angle is rounded to float precision before use
    private static final float[] TRANSFORMATION_MATRIX = new float[]{
        (float) Math.cos((float) (3 * Math.PI / 2)),
        (float) Math.sin((float) (3 * Math.PI / 2)),
        -(float) Math.sin((float) (3 * Math.PI / 2)),
        (float) Math.cos((float) (3 * Math.PI / 2)),};

    private PdfUtils() {
    }

    public static void mergePdfFiles(File[] inputFiles, File resultFile, Orientation resultOrientation)
            throws IOException {
        Validate.notNull(resultFile);
        Validate.notNull(resultOrientation);
        Validate.notEmpty(inputFiles);

        for (File inputFile : inputFiles) {
            // Comparing canonical files also catches a relative and an absolute path naming the
            // same file; opening the output stream would otherwise truncate an input before it is
            // read.
            if (inputFile.getCanonicalFile().equals(resultFile.getCanonicalFile())) {
                throw new IllegalArgumentException();
            }
        }

        final boolean landscape = resultOrientation == Orientation.LANDSCAPE;

        // rotate() swaps A4's width and height, giving a landscape page.
        Document doc = new Document(landscape ? PageSize.A4.rotate() : PageSize.A4);
        try {
            PdfWriter pdfWriter = PdfWriter.getInstance(doc, new FileOutputStream(resultFile));
            try {
                doc.open();

                PdfContentByte cb = pdfWriter.getDirectContent();

                for (File inputFile : inputFiles) {
                    InputStream inputStream = new FileInputStream(inputFile);
                    try {
                        PdfReader reader = new PdfReader(inputStream);

                        // iText numbers pages from 1, so the loop runs from 1 to the page count
                        // inclusive.
                        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                            doc.newPage();
                            PdfImportedPage p = pdfWriter.getImportedPage(reader, i);
                            if (landscape) {
                                // With a near 0, b = -1, c = 1, d near 0, e = 0 and f = page
                                // width, a point (x, y) goes to (y, width - x); the corner (width,
                                // height) lands at (height, 0), so the page turns clockwise and
                                // stays on the sheet.
                                cb.addTemplate(p,
                                        TRANSFORMATION_MATRIX[0], TRANSFORMATION_MATRIX[1], TRANSFORMATION_MATRIX[2],
                                        TRANSFORMATION_MATRIX[3], 0, p.getWidth());
                            } else {
                                cb.addTemplate(p, 0f, 0f);
                            }
                        }
                    } finally {
                        // Closes each input even when PdfReader fails on it.
                        inputStream.close();
                    }
                }
            } finally {
                // Runs even if reading an input throws, so the writer and document are still
                // closed.
                pdfWriter.flush();
                doc.close();
                pdfWriter.close();
            }
        } catch (DocumentException ex) {
            // Wraps the exception so the method exposes only IOException.
            throw new IOException(ex);
        }
    }
}
