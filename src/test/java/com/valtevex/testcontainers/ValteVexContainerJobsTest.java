/*
 * The shared fromZip container is started once before these tests and stopped after them by the
 * Testcontainers JUnit extension, because it is a static @Container field. Tests that need a
 * different setup start their own container inside try-with-resources, so it is stopped when the
 * test ends. The helpers fetch URLs over HTTP, check that traffic directories are bound read-only,
 * and read command output from inside a container. The relative paths resolve against the working
 * directory, so the tests must run from the module root.
 */
package com.valtevex.testcontainers;

import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.jar.JarOutputStream;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerResponse.Mount;
import com.github.dockerjava.api.exception.NotFoundException;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testcontainers.DockerClientFactory;
import org.testcontainers.containers.ContainerLaunchException;
import org.testcontainers.images.builder.ImageFromDockerfile;
import org.testcontainers.junit.jupiter.Container;
import org.testcontainers.junit.jupiter.Testcontainers;
import org.testcontainers.utility.MountableFile;

/**
 * Each job of the container, run on Docker over the stand-in release ZIP that the build makes
 * (stubs/start-foreground.sh). The jobs that fit one configuration share the container fromZip.
 */
@Testcontainers
class ValteVexContainerJobsTest {

    private static final Path RELEASE_ZIP = Path.of("target/valtevex-release.zip");

    private static final Path TRAFFIC = Path.of("src/test/resources/traffic");

    private static final Path LICENSE = Path.of("src/test/resources/valtevex.license");

    /**
     * It must be declared above fromZip, because static fields initialize in textual order and
     * fromZip reads it.
     */
    private static final Path EXTENSION_JAR = emptyJar();

    /**
     * The property key uses the dotted form that the container accepts; its value shows up in the
     * log at startup, which test 295 checks.
     */
    @Container
    private static final ValteVexContainer fromZip = ValteVexContainer.fromReleaseZip(RELEASE_ZIP)
        .withLicenseFile(LICENSE)
        .withTrafficFiles(TRAFFIC)
        .withExtensionJar(EXTENSION_JAR)
        .withProperty("valtevex.telemetry.team_a", "jobs");

    /**
     * JUnit supplies a fresh empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path temporary;

    private static Path emptyJar() {
        try {
            // A temporary directory lets the file carry the name extension.jar, which test 294
            // expects to find in lib/external.
            Path jar = Files.createTempDirectory("valtevex-extension").resolve("extension.jar");
            // Closing the stream right away writes a jar with no entries.
            new JarOutputStream(Files.newOutputStream(jar)).close();
            return jar;
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    private static HttpResponse<String> getFrom(String url) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertServesTrafficFiles(ValteVexContainer container) throws Exception {
        assertEquals("Hello from the traffic files", getFrom(container.getVirtualServiceUrl() + "/hello").body());
    }

    /**
     * Each directory must be bound at /opt/valtevex/<directory>; orElseThrow fails the test if no
     * such mount exists. A false RW flag means read-only, and the directory name is used as the
     * failure message.
     */
    private static void assertBoundReadOnly(ValteVexContainer container, String... directories) {
        for (String directory : directories) {
            Mount mount = container.getContainerInfo().getMounts().stream()
                .filter(bound -> bound.getDestination().getPath().equals("/opt/valtevex/" + directory))
                .findFirst().orElseThrow();
            assertEquals(false, mount.getRW(), directory);
        }
    }

    /**
     * Only stdout is returned, so output written to stderr is not compared.
     */
    private static String readInContainer(ValteVexContainer container, String... command) throws Exception {
        return container.execInContainer(command).getStdout();
    }

    @Test
    void releaseZipFromAPathServesOnItsUrls() throws Exception {
        assertServesTrafficFiles(fromZip);
        // The admin API is reached under /__admin on the management URL, not on the virtual
        // service URL.
        assertEquals(200, getFrom(fromZip.getManagementUrl() + "/__admin/mappings").statusCode());
    }

    @Test
    void trafficFilesLicenseFileExtensionJarAndPropertyArriveInTheInstallDirectory() throws Exception {
        // The license lands as a file in the install directory, the jar is the only entry in
        // lib/external, and the property appears in the log with a leading space.
        assertBoundReadOnly(fromZip, "mappings", "__files", "scenarios");
        assertEquals(Files.readString(LICENSE), readInContainer(fromZip, "cat", "/opt/valtevex/valtevex.license"));
        assertEquals("extension.jar\n", readInContainer(fromZip, "ls", "/opt/valtevex/lib/external"));
        assertTrue(fromZip.getLogs().contains(" valtevex.telemetry.team_a=jobs"), fromZip.getLogs());
    }

    @Test
    void clientRegistersStubsOnTheVirtualService() throws Exception {
        // The stub is added while the server runs; afterwards it must both answer on the virtual
        // service and be listed among all mappings.
        fromZip.client().register(get("/registered").willReturn(ok("through the client")));

        assertEquals("through the client", getFrom(fromZip.getVirtualServiceUrl() + "/registered").body());
        assertTrue(fromZip.client().allStubMappings().getMappings().stream()
            .anyMatch(stub -> "/registered".equals(stub.getRequest().getUrl())));
    }

    @Test
    void releaseZipFromAUrlWithLicenseAndPackagedTrafficFiles() throws Exception {
        // Port 0 lets the OS pick a free port. A loopback address is enough because fromReleaseZip
        // fetches the ZIP on the host, as the failure after stop at 328 shows.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/valtevex.zip", exchange -> {
            // The content length is the file size; try (exchange) closes the exchange once the
            // body has been copied.
            exchange.sendResponseHeaders(200, Files.size(RELEASE_ZIP));
            try (exchange) {
                Files.copy(RELEASE_ZIP, exchange.getResponseBody());
            }
        });
        server.start();
        URI url = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/valtevex.zip");
        // This container sets the license as a value rather than a file, and it reaches the server
        // as the VALTEVEX_LICENSE environment variable.
        try (ValteVexContainer fromUrl = ValteVexContainer.fromReleaseZip(url)
            .withLicense("c3RhbmQtaW4=")
            .withPackagedTrafficFiles(MountableFile.forHostPath(TRAFFIC))) {
            fromUrl.start();
            assertServesTrafficFiles(fromUrl);
            assertEquals("c3RhbmQtaW4=\n", readInContainer(fromUrl, "printenv", "VALTEVEX_LICENSE"));
        } finally {
            // The server stops in finally, so a failed start does not leave the port open.
            server.stop(0);
        }

        // With the server stopped, fromReleaseZip fails right away with an UncheckedIOException
        // that names the URL.
        UncheckedIOException unreachable = assertThrows(
            UncheckedIOException.class, () -> ValteVexContainer.fromReleaseZip(url));
        assertTrue(unreachable.getMessage().contains(url.toString()), unreachable.getMessage());
    }

    @Test
    void imageBuiltFromTheZipRunsByNameWithSingleTrafficDirectories() throws Exception {
        // The image built for fromZip is reused by name; giving mappings, files and scenarios one
        // at a time must bind each of them read-only, just as withTrafficFiles does.
        try (ValteVexContainer named = ValteVexContainer.fromImageName(fromZip.getDockerImageName())
            .withMappings(TRAFFIC.resolve("mappings"))
            .withFiles(TRAFFIC.resolve("__files"))
            .withScenarios(TRAFFIC.resolve("scenarios"))) {
            named.start();
            assertServesTrafficFiles(named);
            assertBoundReadOnly(named, "mappings", "__files", "scenarios");
        }
    }

    @Test
    void installDirectoryPlacesLicenseAndTrafficFilesWhereTheServerLives() throws Exception {
        // get() waits for the build and returns the image name; the derived image moves the server
        // to /srv/valtevex and sets its working directory there.
        String moved = new ImageFromDockerfile("localhost/valtevex/moved")
            .withDockerfileFromBuilder(dockerfile -> dockerfile
                .from(fromZip.getDockerImageName())
                .run("mv /opt/valtevex /srv/valtevex")
                .workDir("/srv/valtevex")
                .build())
            .get();
        // withInstallDirectory makes the license and traffic files go to /srv/valtevex instead of
        // /opt/valtevex.
        try (ValteVexContainer named = ValteVexContainer.fromImageName(moved)
            .withLicenseFile(LICENSE)
            .withTrafficFiles(TRAFFIC)
            .withInstallDirectory("/srv/valtevex")) {
            named.start();
            assertServesTrafficFiles(named);
            assertEquals(Files.readString(LICENSE), readInContainer(named, "cat", "/srv/valtevex/valtevex.license"));
        }
    }

    @Test
    void launcherProblemFailsTheStartWithItsOutput() throws Exception {
        // A lone opening brace is invalid JSON in the mappings directory, so the launcher reports
        // a problem while starting.
        Files.writeString(temporary.resolve("malformed.json"), "{");
        long startedAt = System.nanoTime();
        try (ValteVexContainer malformed = ValteVexContainer.fromReleaseZip(RELEASE_ZIP).withMappings(temporary)) {
            ContainerLaunchException failed = assertThrows(ContainerLaunchException.class, malformed::start);

            String messages = "";
            // The launcher's output can sit on any exception in the cause chain, so every message
            // along the chain is collected.
            for (Throwable cause = failed; cause != null; cause = cause.getCause()) {
                messages += cause.getMessage() + "\n";
            }
            assertTrue(messages.contains(LauncherOutcomeWaitStrategy.PROBLEM_STARTING), messages);
            assertTrue(messages.contains("malformed.json"), messages);
        }
        // The start must fail in under a minute, showing that the problem line ended the wait
        // rather than a timeout.
        assertTrue(Duration.ofNanos(System.nanoTime() - startedAt).compareTo(Duration.ofMinutes(1)) < 0);
    }

    @Test
    void rebuildAfterTheZipChangedRemovesTheSupersededImage() throws Exception {
        // Working on a copy keeps the shared release ZIP unchanged for the other tests.
        Path zip = Files.copy(RELEASE_ZIP, temporary.resolve("valtevex.zip"));
        DockerClient docker = DockerClientFactory.instance().client();
        // A ZIP of its own, so that no other tag shares the earlier image.
        writeIntoZip(zip, "built at " + System.nanoTime());
        // getDockerImageName builds the image; the tag depends on the ZIP's path and the
        // configuration, not its contents, so the rebuild below keeps the same tag.
        String tag = ValteVexContainer.fromReleaseZip(zip).getDockerImageName();
        String earlierId = docker.inspectImageCmd(tag).exec().getId();

        writeIntoZip(zip, "changed");
        assertEquals(tag, ValteVexContainer.fromReleaseZip(zip).getDockerImageName());

        // The tag now points to a new image, and the earlier image has been removed from the
        // daemon.
        assertNotEquals(earlierId, docker.inspectImageCmd(tag).exec().getId());
        assertThrows(NotFoundException.class, () -> docker.inspectImageCmd(earlierId).exec());
        // Removing the tag leaves no image from this test behind.
        docker.removeImageCmd(tag).exec();
    }

    /**
     * Opening the existing ZIP as a file system lets changed.txt be replaced; closing it writes
     * the archive back to disk.
     */
    private static void writeIntoZip(Path zip, String text) throws IOException {
        try (FileSystem contents = FileSystems.newFileSystem(zip)) {
            Files.writeString(contents.getPath("changed.txt"), text);
        }
    }
}
