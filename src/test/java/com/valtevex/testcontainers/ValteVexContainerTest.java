/*
 * Calls the with* methods and the factories and checks what they accept and refuse, with no Docker
 * daemon involved. The cases cover property keys and values, the choice between a license value
 * and a license file, extension jars, and traffic directories. Each test starts from its own fresh
 * built container, because JUnit creates a new instance per method, so settings from one test
 * never carry into another. configure() together with getCommandParts() shows where properties end
 * up in the start command.
 */
package com.valtevex.testcontainers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The with* rules, checked before any container is started. */
class ValteVexContainerTest {

    /** fromReleaseZip only needs an existing file until the image is built. */
    private static final Path ANY_FILE = Path.of("pom.xml");

    private final ValteVexContainer built = ValteVexContainer.fromReleaseZip(ANY_FILE);

    @TempDir
    Path temporary;

    @Test
    void propertyKeysFollowTheLaunchersRules() {
        // foo_bar is refused, while a dotted key with an underscore in its last segment is
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> built.withProperty("foo_bar", "1"));
        built.withProperty("valtevex.telemetry.team_a", "1");
        // The value here is also invalid, yet the message names the override, so the port keys are
        // checked before the value.
        for (String port : new String[] {"valtevex.gui.http.port", "valtevex.virtualservice.http.port"}) {
            IllegalArgumentException refused = assertThrows(
                IllegalArgumentException.class, () -> built.withProperty(port, "two\nlines"));
            assertTrue(refused.getMessage().contains("cannot be overridden"), refused.getMessage());
        }
    }

    @Test
    void propertyValuesAreSingleLineAndCheckedBeforeTheNamedImage() {
        // A value with a line break is refused, while an empty value is allowed.
        assertThrows(IllegalArgumentException.class, () -> built.withProperty("a.b", "two\nlines"));
        built.withProperty("a.b", "");

        // With a named image, a bad key or value still fails as an argument error; only a valid
        // property then fails with IllegalStateException, so validation comes first.
        ValteVexContainer named = ValteVexContainer.fromImageName("localhost/valtevex/named:1");
        assertThrows(IllegalArgumentException.class, () -> named.withProperty("foo_bar", "1"));
        assertThrows(IllegalArgumentException.class, () -> named.withProperty("a.b", "two\nlines"));
        assertThrows(IllegalStateException.class, () -> named.withProperty("a.b", "1"));
    }

    @Test
    void repeatedPropertyKeepsItsFirstPlaceInTheStartCommand() {
        // The second value for a replaces 3 for 1 but keeps the key's first position, so the order
        // is a=3 then b=2. Both follow the two port properties, 2003 and 2001.
        built.withProperty("a", "1").withProperty("b", "2").withProperty("a", "3").configure();

        assertArrayEquals(new String[] {"./start-foreground.sh", "valtevex.gui.http.port=2003",
            "valtevex.virtualservice.http.port=2001", "a=3", "b=2"}, built.getCommandParts());
    }

    @Test
    void licenseAndLicenseFileRefuseEachOther() {
        // The two license options refuse each other in either order.
        built.withLicense("bGljZW5zZQ==");
        assertThrows(IllegalStateException.class, () -> built.withLicenseFile(ANY_FILE));

        ValteVexContainer fileFirst = ValteVexContainer.fromReleaseZip(ANY_FILE).withLicenseFile(ANY_FILE);
        assertThrows(IllegalStateException.class, () -> fileFirst.withLicense("bGljZW5zZQ=="));
    }

    @Test
    void unusableFilesAreRefusedWhenGiven() throws IOException {
        Path jar = Files.createFile(temporary.resolve("extension.jar"));
        // Two jars with the same file name clash even when they come from different directories.
        Path sameName = Files.createFile(Files.createDirectory(temporary.resolve("other")).resolve("extension.jar"));
        built.withExtensionJar(jar);
        assertThrows(IllegalArgumentException.class, () -> built.withExtensionJar(sameName));
        // pom.xml is refused as an extension jar, and so is a path that does not exist.
        assertThrows(IllegalArgumentException.class, () -> built.withExtensionJar(ANY_FILE));
        assertThrows(IllegalArgumentException.class, () -> built.withExtensionJar(temporary.resolve("missing.jar")));

        Path missing = temporary.resolve("missing");
        // A missing directory is refused at call time, for traffic files, for mappings, and as a
        // release ZIP.
        assertThrows(IllegalArgumentException.class, () -> built.withTrafficFiles(missing));
        assertThrows(IllegalArgumentException.class, () -> built.withMappings(missing));
        assertThrows(IllegalArgumentException.class, () -> ValteVexContainer.fromReleaseZip(missing));
    }
}
