/*
 * Configures a Testcontainers container for the Traffic Parrot launcher, over either a named image
 * or one built from a release ZIP. The fluent with* methods only record settings in fields and
 * maps. configure() turns them into file copies, read-only binds and, when properties were given,
 * a replacement start command, so every path is computed from the install directory as it stands
 * at start time. Readiness means the admin endpoint answers 200 on the virtual service port. For
 * built images that check is wrapped in a wait that first reads the launcher's verdict line.
 * Mapped ports and URLs work only after start.
 */
package com.valtevex.testcontainers;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.testcontainers.containers.BindMode;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.wait.strategy.Wait;
import org.testcontainers.containers.wait.strategy.WaitStrategy;
import org.testcontainers.images.builder.ImageFromDockerfile;
import org.testcontainers.utility.DockerImageName;
import org.testcontainers.utility.MountableFile;

/**
 * A Traffic Parrot release running in a container.
 *
 * <p>The image is either an existing one, or one built from a release ZIP unpacked onto an
 * eclipse-temurin JRE.
 *
 * <pre>{@code
 * @Container
 * static ValteVexContainer valteVex =
 *     ValteVexContainer.fromReleaseZip(
 *             Path.of("build/dist/valtevex.zip"))
 *         .withLicenseFile(Path.of("valtevex.license"))
 *         .withTrafficFiles(Path.of("src/valtevex"));
 * }</pre>
 *
 * <p>{@code getVirtualServiceUrl()} is the base URL to set on the client under test.
 */
public class ValteVexContainer extends GenericContainer<ValteVexContainer> {

    public static final int MANAGEMENT_PORT = 2003;

    public static final int VIRTUAL_SERVICE_HTTP_PORT = 2001;

    public static final String LICENSE_ENVIRONMENT_VARIABLE = "VALTEVEX_LICENSE";

    static final String ADMIN_PATH = "/__admin";

    static final String MAPPINGS_DIRECTORY = "mappings";

    static final String FILES_DIRECTORY = "__files";

    static final String SCENARIOS_DIRECTORY = "scenarios";

    static final String EXTERNAL_LIBRARIES_DIRECTORY = "lib/external";

    /**
     * matches() needs the whole key to fit one branch: valtevex.telemetry.team_a passes
     * through the first and gui.theme through the second, while foo_bar fails both because only
     * telemetry keys may hold underscores.
     */
    private static final Pattern PROPERTY_KEY = Pattern.compile(
        "valtevex\\.telemetry\\.[a-zA-Z0-9._]+|[a-zA-Z0-9.]+");

    /**
     * Dot does not match line terminators by default, so matches() rejects any value containing a
     * line break but accepts an empty one.
     */
    private static final Pattern PROPERTY_VALUE = Pattern.compile(".*");

    /**
     * The relative traffic files directory that stands for the install directory itself.
     */
    private static final String TRAFFIC_FILES_ROOT = "";

    static final String BOTH_LICENSES_SET = "Set either withLicense(String) or "
        + "withLicenseFile(Path), not both. Traffic Parrot reads VALTEVEX_LICENSE ahead of "
        + "the license file, so the file would be ignored.";

    private static final Duration DEFAULT_STARTUP_TIMEOUT = Duration.ofMinutes(3);

    /**
     * Null exactly when the image is built from a ZIP; withProperty uses it to refuse properties
     * for named images and names the image in its message.
     */
    private final String existingImageName;

    private String installDirectory = ValteVexReleaseImage.INSTALL_DIRECTORY;

    private Path licenseFile;

    private String base64License;

    /**
     * Keyed by container directory name, so a later withMappings, withFiles or withScenarios call
     * replaces the host directory for that name; insertion order fixes bind order.
     */
    private final Map<String, Path> boundTrafficFiles = new LinkedHashMap<>();

    /**
     * Roots are only recorded here; their subdirectories are listed in configure(), so the listing
     * reflects the disk at start time.
     */
    private final List<Path> trafficFilesRoots = new ArrayList<>();

    private final List<MountableFile> packagedTrafficFiles = new ArrayList<>();

    /**
     * Keyed by jar file name, since that is the name the jar gets in lib/external.
     */
    private final Map<String, Path> extensionJars = new LinkedHashMap<>();

    private final Map<String, String> properties = new LinkedHashMap<>();

    private ValteVexContainer(DockerImageName imageName) {
        super(imageName);
        existingImageName = imageName.asCanonicalNameString();
        // A named image gets only the admin check, since its log output is not known here.
        applyValteVexDefaults(adminAnswers());
    }

    private ValteVexContainer(ImageFromDockerfile image) {
        super(image);
        existingImageName = null;
        // Built images print the launcher's verdict, so a failed start is reported from the log
        // instead of waiting out the timeout.
        applyValteVexDefaults(new LauncherOutcomeWaitStrategy(adminAnswers()));
    }

    /** A container over an image that already runs Traffic Parrot. */
    public static ValteVexContainer fromImageName(String imageName) {
        return new ValteVexContainer(DockerImageName.parse(imageName));
    }

    /** A container built from a release ZIP, running on eclipse-temurin:21-jre. */
    public static ValteVexContainer fromReleaseZip(Path releaseZip) {
        return fromReleaseZip(releaseZip, ValteVexReleaseImage.DEFAULT_BASE_IMAGE);
    }

    /** A container built from a release ZIP on a JRE other than eclipse-temurin:21-jre. */
    public static ValteVexContainer fromReleaseZip(Path releaseZip, String baseImage) {
        // Checked before the image is defined, so a wrong path fails at once.
        requireReleaseZip(releaseZip);
        return new ValteVexContainer(
            ValteVexReleaseImage.fromZip(
                releaseZip, baseImage, MANAGEMENT_PORT, VIRTUAL_SERVICE_HTTP_PORT));
    }

    /**
     * A container built from a release ZIP downloaded from the given URL, running on
     * eclipse-temurin:21-jre.
     */
    public static ValteVexContainer fromReleaseZip(URI releaseZipUrl) {
        return fromReleaseZip(releaseZipUrl, ValteVexReleaseImage.DEFAULT_BASE_IMAGE);
    }

    /** A container built from a downloaded release ZIP on a JRE other than eclipse-temurin:21-jre. */
    public static ValteVexContainer fromReleaseZip(URI releaseZipUrl, String baseImage) {
        // The download comes first; a failed download throws UncheckedIOException before
        // requireReleaseZip runs.
        Path releaseZip = ValteVexReleaseImage.downloadToTemporaryFile(releaseZipUrl);
        requireReleaseZip(releaseZip);
        return new ValteVexContainer(
            ValteVexReleaseImage.fromDownloadedZip(
                releaseZip, releaseZipUrl, baseImage, MANAGEMENT_PORT, VIRTUAL_SERVICE_HTTP_PORT));
    }

    private static void requireReleaseZip(Path releaseZip) {
        if (releaseZip == null || !Files.isRegularFile(releaseZip)) {
            throw new IllegalArgumentException(
                "Traffic Parrot release ZIP not found: " + releaseZip);
        }
    }

    /**
     * Passes the base64-encoded license to Traffic Parrot in the
     * {@code VALTEVEX_LICENSE} environment variable.
     */
    public ValteVexContainer withLicense(String base64License) {
        // The exclusion is checked in both setters, so the second license call fails in whichever
        // order the two come.
        if (licenseFile != null) {
            throw new IllegalStateException(BOTH_LICENSES_SET);
        }
        this.base64License = base64License;
        return withEnv(LICENSE_ENVIRONMENT_VARIABLE, base64License);
    }

    /** Copies the license file into the install directory when the container is configured. */
    public ValteVexContainer withLicenseFile(Path licenseFile) {
        if (base64License != null) {
            throw new IllegalStateException(BOTH_LICENSES_SET);
        }
        this.licenseFile = licenseFile;
        return self();
    }

    /**
     * Mounts every subdirectory of a project's traffic files directory, such as
     * {@code mappings} and {@code __files}, read-only under the install directory.
     */
    public ValteVexContainer withTrafficFiles(Path trafficFilesDirectory) {
        // Checked now, so a missing directory fails while configuring rather than at start.
        requireDirectory(trafficFilesDirectory);
        trafficFilesRoots.add(trafficFilesDirectory);
        return self();
    }

    /** A single {@code mappings} directory. */
    public ValteVexContainer withMappings(Path mappingsDirectory) {
        return bindTrafficFiles(MAPPINGS_DIRECTORY, mappingsDirectory);
    }

    /** A single {@code __files} directory. */
    public ValteVexContainer withFiles(Path filesDirectory) {
        return bindTrafficFiles(FILES_DIRECTORY, filesDirectory);
    }

    /** A single {@code scenarios} directory. */
    public ValteVexContainer withScenarios(Path scenariosDirectory) {
        return bindTrafficFiles(SCENARIOS_DIRECTORY, scenariosDirectory);
    }

    /**
     * Copies traffic files into the install directory instead of binding a host directory.
     */
    public ValteVexContainer withPackagedTrafficFiles(MountableFile packaged) {
        packagedTrafficFiles.add(packaged);
        return self();
    }

    /**
     * Copies an extension jar into {@code lib/external} of the install directory. Two jars
     * with the same file name are refused.
     */
    public ValteVexContainer withExtensionJar(Path jar) {
        // putIfAbsent returns the jar already stored under that name and leaves the map unchanged,
        // so the first jar is kept and the second refused.
        Path alreadyAdded = extensionJars.putIfAbsent(fileNameOfReadableJar(jar), jar);
        if (alreadyAdded != null) {
            throw new IllegalArgumentException("Extension jars " + alreadyAdded + " and " + jar
                + " have the same file name, so the second would replace the first in "
                + EXTERNAL_LIBRARIES_DIRECTORY + ". Rename one of them.");
        }
        return self();
    }

    /**
     * Appends {@code key=value} to the launcher's start command. Only images built by
     * {@code fromReleaseZip} accept properties, and the two published ports cannot be
     * overridden.
     */
    public ValteVexContainer withProperty(String key, String value) {
        if (key == null || !PROPERTY_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Traffic Parrot property key must be letters, "
                + "digits and dots, with underscores only in a team tag "
                + "(valtevex.telemetry.<name>), the only keys its launcher accepts: '"
                + key + "'");
        }
        // Checked on the exact key text before the value, so these two keys are refused whatever
        // value comes with them.
        if (key.equals(ValteVexReleaseImage.MANAGEMENT_PORT_PROPERTY)
            || key.equals(ValteVexReleaseImage.VIRTUAL_SERVICE_HTTP_PORT_PROPERTY)) {
            throw new IllegalArgumentException(key + " is the port this container publishes "
                + "and waits on, so it cannot be overridden. Use the mapped ports it gives you "
                + "instead.");
        }
        if (value == null || !PROPERTY_VALUE.matcher(value).matches()) {
            throw new IllegalArgumentException("Traffic Parrot property " + key + " needs a "
                + "single-line value, the only kind its launcher accepts");
        }
        // Checked last, so an invalid key or value is reported even for a named image.
        if (existingImageName != null) {
            throw new IllegalStateException("withProperty needs the image's start command, and "
                + "the start command of " + existingImageName + " is unknown here: only an image "
                + "built by fromReleaseZip has one this class wrote. Pass the properties the way "
                + "that image expects instead.");
        }
        // A repeated key replaces the earlier value but keeps its first position in the command.
        properties.put(key, value);
        return self();
    }

    /**
     * The directory in the container where Traffic Parrot is installed; the license,
     * traffic files and extension jars are placed relative to it.
     */
    public ValteVexContainer withInstallDirectory(String installDirectory) {
        // Read only in configure() and the path helpers, so this may be called before or after the
        // license and traffic file settings.
        this.installDirectory = installDirectory;
        return self();
    }

    /**
     * getMappedPort works only after the container has started.
     */
    public int getManagementPort() {
        return getMappedPort(MANAGEMENT_PORT);
    }

    public int getVirtualServicePort() {
        return getMappedPort(VIRTUAL_SERVICE_HTTP_PORT);
    }

    /** Where the Traffic Parrot management GUI is served from. */
    public String getManagementUrl() {
        return "http://" + getHost() + ":" + getManagementPort();
    }

    /** The base URL the HTTP client under test points at. */
    public String getVirtualServiceUrl() {
        return "http://" + getHost() + ":" + getVirtualServicePort();
    }

    /** Where {@link #client()} and the HTTP administration API are served from. */
    public String getAdminUrl() {
        return getVirtualServiceUrl() + ADMIN_PATH;
    }

    /** A client connected to this container's administration API. */
    public ValteVexClient client() {
        return ValteVexClient.connectedTo(getAdminUrl());
    }

    String licensePathInContainer() {
        return installDirectory + "/" + ValteVexReleaseImage.LICENSE_FILE_NAME;
    }

    /**
     * For example, with the default install directory, mappings becomes
     * /opt/valtevex/mappings.
     */
    String trafficFilesPathInContainer(String trafficFilesDirectory) {
        return trafficFilesDirectory.isEmpty()
            ? installDirectory
            : installDirectory + "/" + trafficFilesDirectory;
    }

    /**
     * Validates before storing, so an unusable directory never reaches configure().
     */
    private ValteVexContainer bindTrafficFiles(String directory, Path hostDirectory) {
        requireDirectory(hostDirectory);
        boundTrafficFiles.put(directory, hostDirectory);
        return self();
    }

    private void bindReadOnly(String directory, Path hostDirectory) {
        // The host path is made absolute because Docker bind mounts need an absolute source.
        withFileSystemBind(
            hostDirectory.toAbsolutePath().toString(),
            trafficFilesPathInContainer(directory),
            BindMode.READ_ONLY);
    }

    private static void requireDirectory(Path hostDirectory) {
        if (hostDirectory == null || !Files.isDirectory(hostDirectory)) {
            throw new IllegalArgumentException(
                "Traffic Parrot files directory not found: " + hostDirectory);
        }
    }

    private static String fileNameOfReadableJar(Path jar) {
        // getFileName is null for a root path, which then falls through to the exception like any
        // other unusable path.
        Path name = jar == null ? null : jar.getFileName();
        if (name != null && name.toString().endsWith(".jar")
            && Files.isRegularFile(jar) && Files.isReadable(jar)) {
            return name.toString();
        }
        throw new IllegalArgumentException("Extension jar must be a readable .jar file: " + jar);
    }

    /**
     * The subdirectories of a traffic files root, sorted; each is bound under the install
     * directory by its own name.
     */
    private static List<Path> subdirectoriesOf(Path trafficFilesRoot) {
        // try-with-resources closes the directory stream. Plain files in the root are dropped, and
        // sorting keeps the bind order the same across runs.
        try (Stream<Path> entries = Files.list(trafficFilesRoot)) {
            return entries
                .filter(Files::isDirectory)
                .sorted()
                .collect(Collectors.toList());
        } catch (IOException e) {
            // Wrapped unchecked because configure() cannot throw IOException.
            throw new IllegalStateException(
                "Could not read the traffic files root " + trafficFilesRoot, e);
        }
    }

    @Override
    protected void configure() {
        super.configure();
        if (licenseFile != null) {
            // Copied under LICENSE_FILE_NAME inside the install directory current at start time.
            withCopyFileToContainer(MountableFile.forHostPath(licenseFile), licensePathInContainer());
        }
        boundTrafficFiles.forEach(this::bindReadOnly);
        // Each subdirectory is bound under its own name, e.g. src/valtevex/mappings becomes
        // the install directory's mappings.
        trafficFilesRoots.forEach(root -> subdirectoriesOf(root).forEach(
            directory -> bindReadOnly(directory.getFileName().toString(), directory)));
        // Every packaged file gets the install directory as its copy target.
        packagedTrafficFiles.forEach(
            packaged -> withCopyFileToContainer(packaged, trafficFilesPathInContainer(TRAFFIC_FILES_ROOT)));
        extensionJars.forEach((name, jar) -> withCopyFileToContainer(
            MountableFile.forHostPath(jar), installDirectory + "/" + EXTERNAL_LIBRARIES_DIRECTORY + "/" + name));
        // Without properties the image's own CMD stays in place.
        if (!properties.isEmpty()) {
            withCommand(startCommandWithProperties());
        }
    }

    private String[] startCommandWithProperties() {
        // startCommand returns an immutable list, hence the copy before appending. With foo.bar=1
        // the command is ./start-foreground.sh valtevex.gui.http.port=2003
        // valtevex.virtualservice.http.port=2001 foo.bar=1, run in exec form from the image's
        // working directory.
        List<String> command = new ArrayList<>(
            ValteVexReleaseImage.startCommand(MANAGEMENT_PORT, VIRTUAL_SERVICE_HTTP_PORT));
        properties.forEach((key, value) -> command.add(key + "=" + value));
        return command.toArray(new String[0]);
    }

    private void applyValteVexDefaults(WaitStrategy readiness) {
        // Both ports are exposed so that getMappedPort can answer for them.
        withExposedPorts(MANAGEMENT_PORT, VIRTUAL_SERVICE_HTTP_PORT);
        // The three-minute default covers the whole wait; for built images the verdict and admin
        // phases share it.
        waitingFor(readiness.withStartupTimeout(DEFAULT_STARTUP_TIMEOUT));
    }

    private static WaitStrategy adminAnswers() {
        // Ready once GET /__admin on the virtual service port returns 200.
        return Wait.forHttp(ADMIN_PATH)
            .forPort(VIRTUAL_SERVICE_HTTP_PORT)
            .forStatusCode(200);
    }
}
