/*
 * Tests PdfUtils.mergePdfFiles with small PDFs generated in a temporary folder. A merge must keep
 * one output page per input page and give each page A4 size in the requested orientation. A result
 * path that names one of the inputs must be refused without changing that input.
 */
package org.evnovex.jaf.support.itext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

public class PdfUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds an A5 PDF with one paragraph per page, labelled with the file name and page index, so
     * the input size differs from the expected A4 output.
     */
    private File pdf(String name, int pages) throws Exception {
        File file = folder.newFile(name);
        Document document = new Document(PageSize.A5);
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 0; i < pages; i++) {
            document.newPage();
            document.add(new Paragraph(name + i));
        }
        document.close();
        return file;
    }

    @Test
    public void mergesOneA4PagePerInputPage() throws Exception {
        File[] inputs = { pdf("a.pdf", 1), pdf("b.pdf", 2) };
        // Each orientation writes its own result file, named after the enum constant.
        for (PdfUtils.Orientation orientation : PdfUtils.Orientation.values()) {
            File result = new File(folder.getRoot(), orientation + ".pdf");
            PdfUtils.mergePdfFiles(inputs, result, orientation);
            PdfReader reader = new PdfReader(result.getPath());
            // The inputs have one page and two pages, so the merge must give three.
            assertEquals(3, reader.getNumberOfPages());
            // Page 3 comes from the two-page input. The rotation-aware size gives width and height
            // as displayed, so orientation can be checked.
            Rectangle page = reader.getPageSizeWithRotation(3);
            boolean landscape = orientation == PdfUtils.Orientation.LANDSCAPE;
            // A4 is 595 by 842 points, and landscape swaps the two. A tolerance of half a point
            // allows for rounding.
            assertEquals(landscape ? 842 : 595, page.getWidth(), 0.5f);
            assertEquals(landscape ? 595 : 842, page.getHeight(), 0.5f);
        }
    }

    @Test
    public void refusesResultThatIsAnInput() throws Exception {
        File input = pdf("c.pdf", 1);
        long length = input.length();
        try {
            // "./c.pdf" differs as text from the input's path but names the same file, so the
            // refusal needs the paths compared after resolution. The unchanged length shows the
            // input was not overwritten before the exception.
            PdfUtils.mergePdfFiles(new File[] { input }, new File(folder.getRoot(), "./c.pdf"), PdfUtils.Orientation.PORTRAIT);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(length, input.length());
        }
    }
}
