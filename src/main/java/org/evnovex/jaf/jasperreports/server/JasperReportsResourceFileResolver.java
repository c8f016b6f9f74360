package org.evnovex.jaf.jasperreports.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.util.FileResolver;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.io.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Report file resolver implementation using Spring resource loading strategy
 * (see {@link Resource}).
 */
public class JasperReportsResourceFileResolver implements FileResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(JasperReportsResourceFileResolver.class);

    private static final String COMPILED_REPORT_EXTENSION = ".jasper";

    private static final String ORIGINAL_REPORT_EXTENSION = ".jrxml";

    /**
     * Cache directory where resolved/compiled report files are stored.
     */
    private final String cacheBaseDirectory;

    /**
     * Base directories used to resolve report files.
     */
    private List<Resource> baseResources = new ArrayList<>();

    /**
     * Resolved report files that are not directly accessible as files are copied
     * to the cache directory; missing '.jasper' report files are compiled into it
     * from their '.jrxml' sources.
     *
     * @param cacheBaseDirectory cache directory where resolved/compiled report files are stored
     * @param baseResources      base directories used to resolve report files
     * @see JasperReportsResourceFileResolver
     */
    public JasperReportsResourceFileResolver(String cacheBaseDirectory, Resource... baseResources) {
        // Both arguments are required; at least one base resource must be given or resolution
        // could never succeed.
        Validate.notNull(cacheBaseDirectory);
        Validate.notEmpty(baseResources);
        this.cacheBaseDirectory = cacheBaseDirectory;
        this.baseResources = Arrays.asList(baseResources);
    }

    /**
     * Returns cache directory where resolved/compiled report files are stored.
     *
     * @return cache directory where resolved/compiled report files are stored
     */
    protected String getCacheBaseDirectory() {
        return this.cacheBaseDirectory;
    }

    @Override
    public File resolveFile(String fileName) {
        Validate.notNull(fileName);

        File file = null;

        try {
            // Base resources are searched in the order given to the constructor.
            for (Resource baseResource : this.baseResources) {
                Resource resource = baseResource.createRelative(fileName);
                if (resource.exists()) {
                    try {
                        // first trying to get report file directly
                        file = resource.getFile();
                    } catch (IOException exception) {
                        // may be report file is an archive entry
                        // trying to extract report file

                        long lastModified = resource.lastModified();

                        // extracting report file
                        file = new File(this.cacheBaseDirectory, fileName);
                        // A cached copy whose timestamp still matches the source is reused as is;
                        // a directory at this path is also returned unchanged.
                        if (file.exists()) {
                            // in case of a file check date / time of originating file
                            if (file.isFile() && (file.lastModified() != lastModified)) {
                                //noinspection ResultOfMethodCallIgnored
                                file.getParentFile().mkdirs();
                            } else {
                                break;
                            }
                        } else {
                            //noinspection ResultOfMethodCallIgnored
                            file.getParentFile().mkdirs();
                        }

                        // A failed copy deletes the partial file; otherwise the next lookup could
                        // find it and, if its timestamp happened to match, reuse it.
                        try {
                            InputStream resourceInputStream = resource.getInputStream();
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(file);
                                try {
                                    StreamUtils.copy(resourceInputStream, fileOutputStream);
                                } finally {
                                    fileOutputStream.close();
                                }
                            } finally {
                                resourceInputStream.close();
                            }

                            // update date / time of extracted file so that it matches
                            // date / time of originating file
                            file.setLastModified(lastModified);
                        } catch (IOException fileExtractingException) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();

                            // rethrowing original exception
                            throw fileExtractingException;
                        }
                    }

                    // The first base resource that has the file wins; later base directories are
                    // never consulted.
                    break;
                }
            }

            // Only reached when no base resource holds the '.jasper' file itself, e.g.
            // "a/b.jasper" is looked up as "a/b.jrxml" through the same resolver.
            if (file == null && fileName.toLowerCase().endsWith(COMPILED_REPORT_EXTENSION)) {
                // checking if report's source (.jrxml) file is available
                File originalReportFile = resolveFile(fileName
                        .substring(0, fileName.length() - COMPILED_REPORT_EXTENSION.length())
                        + ORIGINAL_REPORT_EXTENSION);
                if (originalReportFile != null) {
                    long lastModified = originalReportFile.lastModified();

                    file = new File(this.cacheBaseDirectory, fileName);
                    // The compiled file's timestamp is set to the source's, so equal timestamps
                    // mean the cached '.jasper' is up to date and compilation is skipped.
                    if (file.exists()) {
                        // in case of a file check date / time of originating file
                        if (file.isFile() && (file.lastModified() != lastModified)) {
                            //noinspection ResultOfMethodCallIgnored
                            file.getParentFile().mkdirs();
                        } else {
                            return file;
                        }
                    } else {
                        //noinspection ResultOfMethodCallIgnored
                        file.getParentFile().mkdirs();
                    }

                    // A failed compile deletes the partial output so a broken file never matches
                    // the timestamp check on a later call.
                    try {
                        JasperCompileManager.compileReportToFile(originalReportFile.getAbsolutePath(),
                                file.getAbsolutePath());

                        // update date / time of compiled file so that it matches
                        // date / time of originating (.jrxml) file
                        file.setLastModified(lastModified);
                    } catch (JRException exception) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();

                        // rethrowing original exception
                        throw exception;
                    }
                }
            }
        } catch (Exception exception) {
            // Any I/O or compile failure surfaces unchecked; a plain miss returns null and is only
            // logged.
            throw new RuntimeException(exception);
        }

        if (file == null) {
            LOGGER.warn("File '{}' is not found", fileName);
        }

        return file;
    }

}
