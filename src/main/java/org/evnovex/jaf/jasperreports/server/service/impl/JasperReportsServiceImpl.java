/*
 * Loads compiled JasperReports reports, lists their parameters, and fills and exports reports into
 * files handed to a file manager. Both public methods set the configured file resolver as the
 * thread's resolver before loading and reset it in a finally block, so that inner sub-reports and
 * resources are resolved only during the call. Report and export parameters are built in layers:
 * static per-format defaults first, then caller values, which override them. Any failure inside
 * the load, fill or export steps is rethrown wrapped in a RuntimeException.
 */
package org.evnovex.jaf.jasperreports.server.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.FileResolver;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRResourcesUtil;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.files.FileHandle;
import org.evnovex.jaf.files.FileManager;
import org.evnovex.jaf.files.FileManagerUtils;
import org.evnovex.jaf.io.FileType;
import org.evnovex.jaf.jasperreports.service.JasperReportsService;
import org.evnovex.jaf.jasperreports.service.ReportOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class JasperReportsServiceImpl implements JasperReportsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JasperReportsServiceImpl.class);

    /**
     * A fresh exporter is created from the class for each call. A format with no entry here makes
     * get return null, which fails at newInstance and reaches the caller as a wrapped exception.
     */
    private static final Map<ReportOutputFormat, Class<? extends JRExporter>> REPORT_EXPORTERS = new HashMap<ReportOutputFormat, Class<? extends JRExporter>>() {

        {
            this.put(ReportOutputFormat.PDF, JRPdfExporter.class);
            this.put(ReportOutputFormat.HTML, JRHtmlExporter.class);
            this.put(ReportOutputFormat.XLS, JRXlsExporter.class);
            this.put(ReportOutputFormat.RTF, JRRtfExporter.class);
            this.put(ReportOutputFormat.CSV, JRCsvExporter.class);
        }

    };

    /**
     * Applied before the caller's report parameters, so a caller can override them. For XLS,
     * pagination is ignored so that the filled report forms one continuous page for the sheet.
     */
    private static final Map<ReportOutputFormat, Map<String, Object>> DEF_REPORT_PARAMETERS = new HashMap<ReportOutputFormat, Map<String, Object>>() {

        {
            this.put(ReportOutputFormat.XLS, new HashMap<String, Object>() {

                {
                    this.put(JRParameter.IS_IGNORE_PAGINATION, true);
                }

            });
        }

    };

    /**
     * XLS exporter defaults: pages are not split into separate sheets and no white background is
     * forced. Caller export parameters override them.
     */
    private static final Map<ReportOutputFormat, Map<JRExporterParameter, Object>> DEF_EXPORT_PARAMETERS = new HashMap<ReportOutputFormat, Map<JRExporterParameter, Object>>() {

        {
            this.put(ReportOutputFormat.XLS, new HashMap<JRExporterParameter, Object>() {

                {
                    this.put(JRXlsAbstractExporterParameter.IS_ONE_PAGE_PER_SHEET, false);
                    this.put(JRXlsAbstractExporterParameter.IS_WHITE_PAGE_BACKGROUND, false);
                }

            });
        }

    };

    /**
     * Prefix of the temporary export file name. File.createTempFile needs at least three
     * characters here.
     */
    private static final String REPORT_OUTPUT_FILE_PREFIX = "jjs";

    /**
     * Installed as the thread's resolver for the length of each public call, so that the report
     * loader can find the report's inner references.
     */
    private FileResolver fileResolver;

    private DataSource dataSource;

    private FileManager fileManager;

    /**
     * An empty map is returned if the report has no matching parameters.
     *
     * @param reportUri         {@inheritDoc}
     * @param allParameters     {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public Map<String, Class<?>> getReportParameters(String reportUri, boolean allParameters) {
        Validate.notNull(reportUri);

        // Stays null until the first parameter matches, so a report with no matching parameters
        // returns the shared empty map instead of an empty HashMap.
        Map<String, Class<?>> reportParameters = null;

        // allow report loading engine to resolve inner report references
        JRResourcesUtil.setThreadFileResolver(this.fileResolver);
        try {
            // The location must hold a serialized compiled report. Any other object fails this
            // cast, and the failure is wrapped below.
            JasperReport jasperReport = (JasperReport) JRLoader.loadObjectFromLocation(reportUri);
            JRParameter[] jasperReportParameters = jasperReport.getParameters();
            if (jasperReportParameters.length != 0) {
                for (JRParameter parameter : jasperReportParameters) {
                    // With allParameters false, only parameters marked for prompting are kept.
                    if (allParameters || parameter.isForPrompting()) {
                        if (reportParameters == null) {
                            reportParameters = new HashMap<>();
                        }

                        // A repeated parameter name replaces the earlier entry.
                        reportParameters.put(parameter.getName(), parameter.getValueClass());
                    }
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        } finally {
            JRResourcesUtil.resetThreadFileResolver();
        }

        // Either branch returns an unmodifiable map. EMPTY_MAP is raw, so the conversion is
        // unchecked.
        return reportParameters != null ? Collections.unmodifiableMap(reportParameters) : Collections.EMPTY_MAP;
    }

    @Override
    public FileHandle generateReport(String reportUri,
                                     Map<String, Object> reportParameters,
                                     ReportOutputFormat reportOutputFormat,
                                     Map<JRExporterParameter, Object> exportParameters) {
        Validate.notNull(reportUri);
        Validate.notNull(reportOutputFormat);

        FileHandle reportFileHandle;

        // allow report loading / filling engine to resolve inner report references
        JRResourcesUtil.setThreadFileResolver(this.fileResolver);
        try {
            JasperReport jasperReport = (JasperReport) JRLoader.loadObjectFromLocation(reportUri);
            JasperPrint jasperPrint;

            Map<String, Object> allReportParameters = new HashMap<>();

            Map<String, Object> defReportParameters = DEF_REPORT_PARAMETERS.get(reportOutputFormat);
            if (defReportParameters != null) {
                allReportParameters.putAll(defReportParameters);
            }

            if (reportParameters != null) {
                allReportParameters.putAll(reportParameters);
            }

            // Locale precedence: the caller's REPORT_LOCALE, then the current user context locale
            // if it is settled, then the JVM default.
            if (!allReportParameters.containsKey(JRParameter.REPORT_LOCALE)) {
                allReportParameters.put(JRParameter.REPORT_LOCALE, BaseUserContext.isSettled() ? BaseUserContext.getCurrentLocale()
                        : Locale.getDefault());
            }

            // The data source is read only from the caller's map and never from the defaults. A
            // value that is not a JRDataSource fails the cast.
            JRDataSource jrDataSource = reportParameters != null ? (JRDataSource) reportParameters.get(JRParameter.REPORT_DATA_SOURCE)
                    : null;
            // A caller-supplied JRDataSource always wins. Only when it is absent is a pooled
            // connection taken from dataSource. If neither is present, the fill cannot run.
            if (jrDataSource == null && this.dataSource != null) {
                Connection connection = this.dataSource.getConnection();
                try {
                    jasperPrint = JasperFillManager.fillReport(jasperReport, allReportParameters, connection);
                } finally {
                    // Closed right after filling, because the JasperPrint already holds the data
                    // and export needs no connection.
                    connection.close();
                }
            } else if (jrDataSource != null) {
                jasperPrint = JasperFillManager.fillReport(jasperReport, allReportParameters, jrDataSource);
            } else {
                throw new RuntimeException("Report data source is not specified");
            }

            Map<JRExporterParameter, Object> allExportParameters = new HashMap<>();

            Map<JRExporterParameter, Object> defExportParameters = DEF_EXPORT_PARAMETERS.get(reportOutputFormat);
            if (defExportParameters != null) {
                allExportParameters.putAll(defExportParameters);
            }

            if (exportParameters != null) {
                allExportParameters.putAll(exportParameters);
            }

            // Put after merging, so that any JASPER_PRINT passed by the caller is always replaced
            // by the print just filled.
            allExportParameters.put(JRExporterParameter.JASPER_PRINT, jasperPrint);

            JRExporter reportExporter = REPORT_EXPORTERS.get(reportOutputFormat).newInstance();
            reportExporter.setParameters(allExportParameters);

            FileType fileType = reportOutputFormat.getFileType();
            String fileTypeExtension = fileType.getDefExtension();

            // The exporter writes to a temporary file, which is then copied into the file manager.
            // The finally block below removes it whether export and copy succeed or fail.
            File reportOutputFile = File.createTempFile(REPORT_OUTPUT_FILE_PREFIX, fileTypeExtension);
            try {
                reportExporter.setParameter(JRExporterParameter.OUTPUT_FILE, reportOutputFile);
                reportExporter.exportReport();

                FileInputStream fileInputStream = new FileInputStream(reportOutputFile);
                try {
                    // Cuts at the last forward slash or backslash. For example,
                    // "reports/sales.jasper" gives "sales.jasper" with the format's default
                    // extension appended; the report's own extension is kept. A URI with no
                    // delimiter is used whole.
                    int pathDelimiterIndex = Math.max(reportUri.lastIndexOf('/'), reportUri.lastIndexOf('\\'));
                    reportFileHandle = FileManagerUtils.write(fileInputStream,
                            this.fileManager,
                            (pathDelimiterIndex != -1 ? reportUri.substring(pathDelimiterIndex + 1) : reportUri) + fileTypeExtension,
                            new LocalDateTime(reportOutputFile.lastModified()));
                } finally {
                    fileInputStream.close();
                }
            } finally {
                // The isFile check means a missing temporary file is not reported. Only a failed
                // delete of an existing file is logged.
                if (reportOutputFile.isFile() && !reportOutputFile.delete()) {
                    LOGGER.warn(String.format("Could not delete temporary report file '%s'", reportOutputFile.getAbsolutePath()));
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        } finally {
            // Reset on every path, including failures, so no later work on this thread inherits
            // the resolver.
            JRResourcesUtil.resetThreadFileResolver();
        }

        return reportFileHandle;
    }

    /**
     * File resolver for resolving inner sub-reports and external resources
     * embedded in reports.
     *
     * @param fileResolver file resolver for resolving inner sub-reports and external resources
     *                     embedded in reports
     */
    public void setFileResolver(FileResolver fileResolver) {
        this.fileResolver = fileResolver;
    }

    /**
     * Connection source. If data source is not set then report data source
     * {@link JRParameter#REPORT_DATA_SOURCE} must be set.
     *
     * @param dataSource connection source
     */
    public void setDataSource(DataSource dataSource) {
        // When this is unset, each generateReport call must pass a JRDataSource under
        // REPORT_DATA_SOURCE.
        this.dataSource = dataSource;
    }

    /**
     * Required files manager.
     *
     * @param fileManager required files manager
     */
    @Required
    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

}
