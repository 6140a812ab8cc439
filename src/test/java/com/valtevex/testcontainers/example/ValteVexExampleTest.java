/*
 * The static @Container field is started once before the test and stopped afterwards by the
 * Testcontainers JUnit extension. The test sends a plain GET for /hello to the virtual service URL
 * and expects the body from the traffic files. The paths are relative, so the test runs from the
 * module root.
 */
package com.valtevex.testcontainers.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.valtevex.testcontainers.ValteVexContainer;
import org.junit.jupiter.api.Test;
import org.testcontainers.junit.jupiter.Container;
import org.testcontainers.junit.jupiter.Testcontainers;

/** The example of the README: the stand-in release ZIP that the build makes, with traffic files. */
@Testcontainers
class ValteVexExampleTest {

    /**
     * The field must be static to be shared by all tests in the class; an instance field would
     * give each test its own container.
     */
    @Container
    static ValteVexContainer valteVex =
        ValteVexContainer.fromReleaseZip(
                Path.of("target/valtevex-release.zip"))
            .withLicenseFile(Path.of("src/test/resources/valtevex.license"))
            .withTrafficFiles(Path.of("src/test/resources/traffic"));

    @Test
    void answersFromItsTrafficFiles() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(valteVex.getVirtualServiceUrl() + "/hello")).build(),
            HttpResponse.BodyHandlers.ofString());

        // The whole body must match, so any extra text in the response fails the test.
        assertEquals("Hello from the traffic files", response.body());
    }
}
