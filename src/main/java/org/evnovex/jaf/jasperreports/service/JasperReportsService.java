/*
 * Declares a contract for looking up a report's parameters with their Java types and for rendering
 * a report into a file in a chosen output format.
 */
package org.evnovex.jaf.jasperreports.service;

import java.util.Map;

import net.sf.jasperreports.engine.JRExporterParameter;

import org.evnovex.jaf.files.FileHandle;

public interface JasperReportsService {
  Map<String, Class<?>> getReportParameters(String reportUri, boolean includeSystemParameter);

  FileHandle generateReport(String reportUri, Map<String, Object> parameters, ReportOutputFormat outputFormat,
                            Map<JRExporterParameter, Object> additionalExporterParameters);
}
