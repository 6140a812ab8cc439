package com.valtevex.testcontainers;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectImageResponse;
import com.github.dockerjava.api.exception.NotFoundException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testcontainers.DockerClientFactory;

final class SupersededImagePruner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SupersededImagePruner.class);

    /*
     * How the daemon lists the tags of an image that no tag points at any more, as happens to the
     * earlier image when a rebuild moves its tag to a new id.
     */
    private static final String NO_TAG = "<none>:<none>";

    private final Function<String, Optional<Image>> inspect;
    private final Consumer<String> removeById;

    SupersededImagePruner(
        Function<String, Optional<Image>> inspect,
        Consumer<String> removeById) {
        this.inspect = inspect;
        this.removeById = removeById;
    }

    static SupersededImagePruner onTheDockerDaemon() {
        return new SupersededImagePruner(
            SupersededImagePruner::inspectOnDaemon,
            SupersededImagePruner::removeFromDaemon);
    }

    /**
     * Snapshots the daemon before building so it knows which image, if any, is about to lose its
     * handle: snapshotting after the rebuild would see the tag on the new image and prune nothing.
     *
     * <p>Only an image left tagged {@code <none>:<none>} is removed.
     */
    String buildThenPruneSuperseded(String tag, Supplier<String> build) {
        // Taken before the build, while the tag still names the earlier image; empty when nothing
        // was built with this tag before or the inspect failed.
        Optional<String> earlierBuildId = inspectQuietly(tag).map(Image::id);
        String built = build.get();
        // The earlier id is inspected again after the build: if the build reused it, the tag still
        // points at it and it is kept; if the id has gone, nothing is removed.
        earlierBuildId.flatMap(this::inspectQuietly).filter(Image::isUntagged).ifPresent(this::removeQuietly);
        return built;
    }

    private Optional<Image> inspectQuietly(String reference) {
        try {
            return inspect.apply(reference);
        } catch (RuntimeException e) {
            // Failure here only skips pruning; the build is never stopped by it.
            LOGGER.warn("Could not inspect image {}, so whatever it superseded stays", reference, e);
            return Optional.empty();
        }
    }

    private void removeQuietly(Image image) {
        try {
            removeById.accept(image.id());
            LOGGER.info("Removed superseded image {}", image.id());
        } catch (RuntimeException e) {
            // A failed removal, for instance of an image a container still uses, is logged and the
            // build result still returned.
            LOGGER.warn("Superseded image {} was not removed", image.id(), e);
        }
    }

    private static Optional<Image> inspectOnDaemon(String reference) {
        try {
            InspectImageResponse response = dockerClient().inspectImageCmd(reference).exec();
            // The daemon may leave the tags out, which is read as no tags and so as untagged.
            List<String> tags = response.getRepoTags() == null ? Collections.emptyList() : response.getRepoTags();
            return Optional.of(new Image(response.getId(), tags));
        } catch (NotFoundException e) {
            return Optional.empty();
        }
    }

    private static void removeFromDaemon(String imageId) {
        dockerClient().removeImageCmd(imageId).exec();
    }

    private static DockerClient dockerClient() {
        return DockerClientFactory.instance().client();
    }

    record Image(String id, List<String> tags) {

        boolean isUntagged() {
            // An image with no tags at all matches too, since allMatch on an empty list is true.
            return tags.stream().allMatch(tag -> NO_TAG.equals(tag));
        }
    }
}
