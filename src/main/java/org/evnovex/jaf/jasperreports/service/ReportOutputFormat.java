/*
 * Lists the report output formats, each tied to the file type it produces, which callers read back
 * through getFileType.
 */
package org.evnovex.jaf.jasperreports.service;

import org.evnovex.jaf.io.FileType;

public enum ReportOutputFormat {
  PDF(FileType.PDF),
  HTML(FileType.HTML),
  XLS(FileType.XLS),
  RTF(FileType.RTF),
  CSV(FileType.CSV);

  private final FileType fileType;

  ReportOutputFormat(final FileType fileType) {
    this.fileType = fileType;
  }

  public FileType getFileType() {
    return fileType;
  }
}
