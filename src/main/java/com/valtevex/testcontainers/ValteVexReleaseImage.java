/*
 * Builds the Dockerfile and build context for a release ZIP. The resulting image is named by a
 * short SHA-256 digest of its configuration, so identical configurations share one tag and each
 * different one gets its own. The image is a subclass whose first resolution hands the build to a
 * pruner. A ZIP given by URL is first downloaded to a temporary file but named by its URL.
 */
package com.valtevex.testcontainers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.testcontainers.images.builder.ImageFromDockerfile;

/**
 * Builds an image out of a Traffic Parrot release ZIP: the ZIP is unpacked onto a JRE base
 * image and the launcher is started in the foreground.
 */
final class ValteVexReleaseImage {

    static final String DEFAULT_BASE_IMAGE = "eclipse-temurin:21-jre";

    static final String INSTALL_DIRECTORY = "/opt/valtevex";

    static final String LICENSE_FILE_NAME = "valtevex.license";

    static final String MANAGEMENT_PORT_PROPERTY = "valtevex.gui.http.port";

    static final String VIRTUAL_SERVICE_HTTP_PORT_PROPERTY = "valtevex.virtualservice.http.port";

    /**
     * Name of the ZIP inside the build context; the Dockerfile copies, unzips and deletes it under
     * this name.
     */
    private static final String ZIP_IN_BUILD_CONTEXT = "valtevex.zip";

    private static final String IMAGE_REPOSITORY = "localhost/valtevex/release";

    private static final int TAG_LENGTH = 16;

    /** False so that the built image outlives this process and later runs can reuse it. */
    private static final boolean DELETE_ON_EXIT = false;

    private static final int CONNECT_TIMEOUT_MILLIS = 30_000;

    private static final int READ_TIMEOUT_MILLIS = 60_000;

    private ValteVexReleaseImage() {
    }

    /**
     * Installs {@code unzip}, retrying the package download up to three times, unpacks the
     * release ZIP into the install directory and starts the launcher from there.
     */
    static String dockerfile(String baseImage, int managementPort, int virtualServiceHttpPort) {
        // Each Dockerfile line ends with %n, and the trailing backslash in the text block
        // suppresses the block's own newline, so only %n separates lines. The apt step tries three
        // times with ten-second pauses and exits 100 after the third failure, failing the build.
        // mv renames the unpacked valtevex-* folder to /opt/valtevex, which must equal
        // INSTALL_DIRECTORY. The start command is joined with backslash continuations, so CMD
        // spans several lines.
        return String.format(
            """
                FROM %s%n\
                RUN for attempt in 1 2 3; do apt-get update && apt-get install -y unzip && break; if [ "$attempt" = 3 ]; then exit 100; fi; sleep 10; done && rm -rf /var/lib/apt/lists/*%n\
                WORKDIR /opt%n\
                COPY %s %s%n\
                RUN unzip -q %s && rm %s && mv valtevex-* valtevex%n\
                WORKDIR %s%n\
                EXPOSE %d %d%n\
                CMD exec %s%n\
                """,
            baseImage,
            ZIP_IN_BUILD_CONTEXT, ZIP_IN_BUILD_CONTEXT,
            ZIP_IN_BUILD_CONTEXT, ZIP_IN_BUILD_CONTEXT,
            INSTALL_DIRECTORY,
            managementPort, virtualServiceHttpPort,
            // Shell form with `exec`, so the launcher replaces the shell as the
            // container's main process and receives its stop signal directly.
            String.join(String.format(" \\%n    "), startCommand(managementPort, virtualServiceHttpPort)));
    }

    /**
     * The launcher command, with both ports passed as launcher properties.
     */
    static List<String> startCommand(int managementPort, int virtualServiceHttpPort) {
        // With ports 2003 and 2001 this is ./start-foreground.sh valtevex.gui.http.port=2003
        // valtevex.virtualservice.http.port=2001, used both by the Dockerfile CMD and by
        // withProperty's command.
        return List.of(
            "./start-foreground.sh",
            MANAGEMENT_PORT_PROPERTY + "=" + managementPort,
            VIRTUAL_SERVICE_HTTP_PORT_PROPERTY + "=" + virtualServiceHttpPort);
    }

    static ImageFromDockerfile fromZip(Path releaseZip, String baseImage, int managementPort, int virtualServiceHttpPort) {
        // Named by the absolute path string, so a relative and an absolute path to the same file
        // give the same tag.
        return build(releaseZip, releaseZip.toAbsolutePath().toString(), baseImage, managementPort, virtualServiceHttpPort);
    }

    /**
     * For a downloaded zip. The image is named after the URL it came from rather than the
     * temporary file it landed in, so two downloads of the same release get the same image name.
     */
    static ImageFromDockerfile fromDownloadedZip(
        Path localCopy, URI releaseZipUrl, String baseImage, int managementPort, int virtualServiceHttpPort
    ) {
        return build(localCopy, releaseZipUrl.toString(), baseImage, managementPort, virtualServiceHttpPort);
    }

    private static ImageFromDockerfile build(
        Path releaseZip, String releaseZipSource, String baseImage, int managementPort, int virtualServiceHttpPort
    ) {
        // The Dockerfile and the ZIP make up the whole build context.
        return new SupersededImagePruningImage(
            imageName(releaseZipSource, baseImage, managementPort, virtualServiceHttpPort))
            .withFileFromString(
                "Dockerfile", dockerfile(baseImage, managementPort, virtualServiceHttpPort))
            .withFileFromPath(ZIP_IN_BUILD_CONTEXT, releaseZip);
    }

    /**
     * An image that, when first resolved, builds and then prunes the images it supersedes.
     */
    private static final class SupersededImagePruningImage extends ImageFromDockerfile {

        /**
         * One pruner per image instance, created when the image is constructed.
         */
        private final SupersededImagePruner pruner = SupersededImagePruner.onTheDockerDaemon();

        SupersededImagePruningImage(String dockerImageName) {
            super(dockerImageName, DELETE_ON_EXIT);
        }

        @Override
        public String get() {
            // Once resolved, the cached result is returned as it is; only the first
            // resolution builds and prunes.
            return isDone()
                ? super.get()
                : pruner.buildThenPruneSuperseded(getDockerImageName(), () -> super.get());
        }
    }

    /**
     * Tagged with a digest of the ZIP source, the base image and the ports, so each
     * configuration gets an image of its own.
     */
    private static String imageName(
        String releaseZipSource, String baseImage, int managementPort, int virtualServiceHttpPort
    ) {
        return IMAGE_REPOSITORY + ":"
            + configurationDigest(releaseZipSource, baseImage, managementPort, virtualServiceHttpPort);
    }

    private static String configurationDigest(
        String releaseZipSource, String baseImage, int managementPort, int virtualServiceHttpPort
    ) {
        // NUL separators keep fields from running together: ("ab","c") and ("a","bc") join to
        // different strings.
        String configuration = String.join("\0",
            releaseZipSource, baseImage, Integer.toString(managementPort), Integer.toString(virtualServiceHttpPort));
        byte[] digest = sha256(configuration);
        // Each byte prints as two hex characters, so the 16-character tag comes from the first 8
        // of the 32 digest bytes.
        StringBuilder tag = new StringBuilder(TAG_LENGTH);
        for (int byteIndex = 0; byteIndex < TAG_LENGTH / 2; byteIndex += 1) {
            // %02x on a byte prints its unsigned value, so -1 becomes ff and never a longer
            // string.
            tag.append(String.format("%02x", digest[byteIndex]));
        }
        return tag.toString();
    }

    private static byte[] sha256(String value) {
        try {
            // Every Java platform must provide SHA-256, so reaching the catch means the runtime
            // breaks that rule.
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException deviationFromSpec) {
            throw new IllegalStateException("SHA-256 is unavailable", deviationFromSpec);
        }
    }

    /**
     * Downloads the release ZIP to a temporary file that is deleted when the JVM exits.
     */
    static Path downloadToTemporaryFile(URI releaseZipUrl) {
        try {
            Path downloaded = Files.createTempFile("valtevex-release-", ".zip");
            // Registered before the download, so a partly written file is also removed at exit.
            downloaded.toFile().deleteOnExit();
            URLConnection connection = releaseZipUrl.toURL().openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            // The read timeout bounds each wait for data, not the whole download.
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                // REPLACE_EXISTING is needed because createTempFile has already created the file.
                Files.copy(in, downloaded, StandardCopyOption.REPLACE_EXISTING);
            }
            return downloaded;
        } catch (IOException e) {
            // Unchecked, so the static factories can call this without declaring IOException.
            throw new UncheckedIOException(
                "Could not download a Traffic Parrot release ZIP from " + releaseZipUrl, e);
        }
    }
}
