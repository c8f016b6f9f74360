/*
 * Checks the resolver when it is given a cache directory and a base resource inside a jar. It
 * fetches the .jrxml matching the requested .jasper name into the cache, compiles it there, and
 * gives the compiled file the source's modification time. Later calls reuse the compiled file or
 * compile it again by comparing those two times.
 */
package org.evnovex.jaf.jasperreports.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.UrlResource;

public class JasperReportsResourceFileResolverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractsFromJarAndCompilesIntoCache() throws Exception {
        File jar = folder.newFile("reports.jar");
        // The jar holds sub.jrxml under r/, and the jar: URL points the resolver at that folder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("r/sub.jrxml"));
            out.write(Files.readAllBytes(Paths.get(getClass().getResource("/org/evnovex/jaf/jasperreports/reports/sub.jrxml").toURI())));
        }
        File cache = folder.newFolder("cache");
        JasperReportsResourceFileResolver resolver = new JasperReportsResourceFileResolver(cache.getPath(),
                new UrlResource("jar:" + jar.toURI() + "!/r/"));

        File compiled = resolver.resolveFile("sub.jasper");
        assertEquals(new File(cache, "sub.jasper"), compiled);
        File source = new File(cache, "sub.jrxml");
        assertEquals(source.lastModified(), compiled.lastModified());
        assertEquals("sub", ((JasperReport) JRLoader.loadObject(compiled)).getName());

        // a cached report as new as its source is reused; an older one is compiled again
        Files.write(compiled.toPath(), new byte[1]);
        compiled.setLastModified(source.lastModified());
        assertEquals(1, resolver.resolveFile("sub.jasper").length());
        compiled.setLastModified(source.lastModified() - 5000);
        assertTrue(resolver.resolveFile("sub.jasper").length() > 1);
        assertNull(resolver.resolveFile("missing.jasper"));
    }
}
