/*
 * Drives JasperReportsServiceImpl with a file-system file manager and a resolver that compiles
 * reports from the classpath into a temporary cache. generateReport fills a report and writes it
 * through the file manager. text then reads the written file back, checks its extension and
 * leading bytes, and extracts readable text, so the tests can assert on report content. Other
 * tests cover filling from the service's own DataSource in the user's locale, restoring the
 * thread's file resolver, listing parameters, and failing calls.
 */
package org.evnovex.jaf.jasperreports.server.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.FileResolver;
import net.sf.jasperreports.engine.util.JRResourcesUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.files.FileHandle;
import org.evnovex.jaf.files.impl.FsFileManager;
import org.evnovex.jaf.jasperreports.server.JasperReportsResourceFileResolver;
import org.evnovex.jaf.jasperreports.service.ReportOutputFormat;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.ClassPathResource;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class JasperReportsServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FsFileManager fileManager = new FsFileManager();

    private JasperReportsServiceImpl service;

    @Before
    public void setUp() throws Exception {
        // A new service is built for each test, so a DataSource set by one test never reaches the
        // others; the cache folder sits inside the temporary folder and is removed after each
        // test.
        service = new JasperReportsServiceImpl();
        service.setFileManager(fileManager);
        service.setFileResolver(new JasperReportsResourceFileResolver(folder.newFolder("cache").getPath(),
                new ClassPathResource("org/evnovex/jaf/jasperreports/reports/")));
    }

    /**
     * Turns name and amount pairs into map rows, passed as a JRMapCollectionDataSource report data
     * source, with TITLE set to t1. Integer division drops an odd last element: ("Ann", 7, "Bob",
     * 21) gives two rows, and no arguments give an empty source.
     */
    private Map<String, Object> rows(Object... nameAmount) {
        Map<String, Object>[] rows = new Map[nameAmount.length / 2];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new HashMap<>();
            rows[i].put("NAME", nameAmount[2 * i]);
            rows[i].put("AMOUNT", nameAmount[2 * i + 1]);
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("TITLE", "t1");
        parameters.put(JRParameter.REPORT_DATA_SOURCE, new JRMapCollectionDataSource(Arrays.asList(rows)));
        return parameters;
    }

    /**
     * Reads the file's first five bytes as ISO-8859-1, so each byte maps to one char and can be
     * compared with the format's signature. For PDF and XLS it returns the text pulled out by
     * their readers; for RTF, HTML and every other format it returns the whole file decoded as
     * UTF-8.
     */
    private String text(FileHandle handle, ReportOutputFormat format) throws Exception {
        File file = new File(fileManager.getFileUri(handle));
        assertTrue(fileManager.getFileInfo(handle).getName().endsWith(format.getFileType().getDefExtension()));
        byte[] data = Files.readAllBytes(file.toPath());
        String head = new String(data, 0, 5, StandardCharsets.ISO_8859_1);
        switch (format) {
            case PDF:
                assertEquals("%PDF-", head);
                PdfReader reader = new PdfReader(data);
                return new PdfTextExtractor(reader).getTextFromPage(1);
            case XLS:
                assertEquals("\u00d0\u00cf\u0011\u00e0\u00a1", head);
                return new ExcelExtractor(new HSSFWorkbook(new FileInputStream(file))).getText();
            case RTF:
                assertEquals("{\\rtf", head);
                break;
            case HTML:
                assertTrue(new String(data, StandardCharsets.UTF_8).contains("<html"));
                break;
            default:
                break;
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test
    public void generatesEveryFormatWithSubReport() throws Exception {
        // Every output format must show each amount doubled (7 becomes 14, 21 becomes 42) and the
        // sub-report's "Sub T1" text; a failure message names the format and quotes its text.
        for (ReportOutputFormat format : ReportOutputFormat.values()) {
            String text = text(service.generateReport("people.jasper", rows("Ann", 7, "Bob", 21), format, null), format);
            assertTrue(format + ": " + text, text.contains("Ann:14") && text.contains("Bob:42") && text.contains("Sub T1"));
        }
    }

    @Test
    public void fillsFromDataSourceInUserLocaleAndRestoresOuterResolver() throws Exception {
        // An in-memory HSQLDB table holds one row, Cy with 5. Passing null parameters makes the
        // service fill the report from this DataSource, and the output must show 10 together with
        // the German user locale.
        JDBCDataSource dataSource = new JDBCDataSource();
        dataSource.setUrl("jdbc:hsqldb:mem:reports");
        dataSource.setUser("SA");
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("CREATE TABLE PEOPLE (NAME VARCHAR(20), AMOUNT INT)");
            connection.createStatement().execute("INSERT INTO PEOPLE VALUES ('Cy', 5)");
        }
        service.setDataSource(dataSource);
        BaseUserContext<?> userContext = new BaseUserContext<>();
        userContext.setLocale(Locale.GERMANY);
        BaseUserContext.setCurrent(userContext);
        FileResolver outer = new FileResolver() {

            @Override
            public File resolveFile(String fileName) {
                return null;
            }
        };
        // An outer resolver is installed on the thread first. After generateReport and
        // getReportParameters, that same instance must still be in place, so the service has to
        // put back the resolver it found. The finally block resets the resolver and the user
        // context for later tests.
        JRResourcesUtil.setThreadFileResolver(outer);
        try {
            String text = text(service.generateReport("people.jasper", null, ReportOutputFormat.CSV, null), ReportOutputFormat.CSV);
            assertTrue(text, text.contains("Cy:10") && text.contains("Locale de_DE"));
            service.getReportParameters("people.jasper", true);
            assertSame(outer, JRResourcesUtil.getThreadFileResolver());
        } finally {
            JRResourcesUtil.resetThreadFileResolver();
            BaseUserContext.setCurrent(null);
        }
    }

    @Test
    public void listsParametersAndRejectsBadCalls() {
        // With false, only prompting parameters are listed, so INTERNAL is absent; with true,
        // every parameter appears, including built-in ones such as REPORT_LOCALE.
        Map<String, Class<?>> prompting = service.getReportParameters("people.jasper", false);
        assertSame(String.class, prompting.get("TITLE"));
        assertFalse(prompting.containsKey("INTERNAL"));
        Map<String, Class<?>> all = service.getReportParameters("people.jasper", true);
        assertSame(Integer.class, all.get("INTERNAL"));
        assertSame(Locale.class, all.get(JRParameter.REPORT_LOCALE));

        // This service has no DataSource and is given no data source parameter, so generating
        // fails with the reason as the cause of a RuntimeException; a report name with no file
        // fails with a JRException as the cause.
        try {
            service.generateReport("people.jasper", null, ReportOutputFormat.PDF, null);
            fail();
        } catch (RuntimeException exception) {
            assertEquals("Report data source is not specified", exception.getCause().getMessage());
        }
        try {
            service.generateReport("missing.jasper", rows(), ReportOutputFormat.PDF, null);
            fail();
        } catch (RuntimeException exception) {
            assertTrue(exception.getCause() instanceof JRException);
        }
    }
}
