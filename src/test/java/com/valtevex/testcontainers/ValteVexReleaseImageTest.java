/*
 * Checks the Dockerfile text and the image tags from ValteVexReleaseImage without building
 * anything. The Dockerfile must start from the given base, work in the install directory, expose
 * the GUI port and then the virtual service port, and end by running the launcher with both port
 * properties. Tags must be equal for the same ZIP however its path is written, differ whenever the
 * ZIP, base or either port changes, and for a downloaded ZIP follow the URL rather than the local
 * file.
 */
package com.valtevex.testcontainers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ValteVexReleaseImageTest {

    private static final String BASE = ValteVexReleaseImage.DEFAULT_BASE_IMAGE;

    @Test
    void dockerfileUnpacksTheZipIntoTheInstallDirectoryAndRunsTheLauncher() {
        // 3003 is the GUI port and 3001 the virtual service port, as the CMD lines at the end
        // show.
        String dockerfile = ValteVexReleaseImage.dockerfile("debian:stable", 3003, 3001);

        assertTrue(dockerfile.startsWith("FROM debian:stable\n"), dockerfile);
        assertTrue(dockerfile.contains("\nWORKDIR " + ValteVexReleaseImage.INSTALL_DIRECTORY + "\n"), dockerfile);
        assertTrue(dockerfile.contains("\nEXPOSE 3003 3001\n"), dockerfile);
        // exec makes the launcher replace the shell that runs CMD, instead of running as its
        // child.
        assertTrue(dockerfile.endsWith("\nCMD exec ./start-foreground.sh \\\n"
            + "    valtevex.gui.http.port=3003 \\\n"
            + "    valtevex.virtualservice.http.port=3001\n"), dockerfile);
    }

    @Test
    void eachConfigurationGetsATagOfItsOwn() {
        Path zip = Path.of("valtevex.zip");
        String tag = ValteVexReleaseImage.fromZip(zip, BASE, 2003, 2001).getDockerImageName();

        // A relative path and its absolute form give one tag, so the path is made absolute before
        // the tag is derived.
        assertEquals(tag, ValteVexReleaseImage.fromZip(zip.toAbsolutePath(), BASE, 2003, 2001).getDockerImageName());
        // Each of the other four differs from the first in exactly one input, and all five tags
        // must be distinct.
        assertEquals(5, Stream.of(
            tag,
            ValteVexReleaseImage.fromZip(Path.of("other.zip"), BASE, 2003, 2001).getDockerImageName(),
            ValteVexReleaseImage.fromZip(zip, "debian:stable", 2003, 2001).getDockerImageName(),
            ValteVexReleaseImage.fromZip(zip, BASE, 2004, 2001).getDockerImageName(),
            ValteVexReleaseImage.fromZip(zip, BASE, 2003, 2002).getDockerImageName())
            .distinct().count());

        URI url = URI.create("http://localhost/valtevex.zip");
        // Two local copies of the same URL share a tag, because for a download the URL is what
        // counts.
        assertEquals(
            ValteVexReleaseImage.fromDownloadedZip(Path.of("a.zip"), url, BASE, 2003, 2001).getDockerImageName(),
            ValteVexReleaseImage.fromDownloadedZip(Path.of("b.zip"), url, BASE, 2003, 2001).getDockerImageName());
    }
}
