/*
 * Tests SupersededImagePruner against a map of images looked up by tag or id, with removeById
 * recording every id it is asked to remove. buildWithEarlierImageLeftAs puts an earlier image
 * under TAG. Its build step then moves TAG to new-id and leaves the earlier image with the given
 * tags, or drops it entirely when the tags are null. The cases check which earlier images get
 * removed, and that lookup or removal failures still let the build return its id.
 */
package com.valtevex.testcontainers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import com.valtevex.testcontainers.SupersededImagePruner.Image;
import org.junit.jupiter.api.Test;

class SupersededImagePrunerTest {

    private static final String TAG = "localhost/valtevex/release:0123456789abcdef";

    /** The daemon's images by tag or id; a build moves TAG to the image new-id. */
    private final Map<String, Image> daemon = new HashMap<>();

    private final List<String> removed = new ArrayList<>();

    /**
     * Moves TAG onto the new image, the way a real build retags, and returns that image's id.
     */
    private String build() {
        daemon.put(TAG, new Image("new-id", List.of(TAG)));
        return "new-id";
    }

    private String buildWithEarlierImageLeftAs(List<String> tagsAfterBuild, Consumer<String> removeById) {
        // Before the build, looking up TAG gives old-id, which is how the pruner can tell which
        // image the build replaces.
        daemon.put(TAG, new Image("old-id", List.of(TAG)));
        return new SupersededImagePruner(reference -> Optional.ofNullable(daemon.get(reference)), removeById)
            .buildThenPruneSuperseded(TAG, () -> {
                // The earlier image is re-added only under its id and the given tags; with null it
                // is gone from the map altogether.
                daemon.remove("old-id");
                if (tagsAfterBuild != null) {
                    daemon.put("old-id", new Image("old-id", tagsAfterBuild));
                }
                return build();
            });
    }

    @Test
    void onlyTheEarlierImageLeftUntaggedIsRemoved() {
        assertEquals("new-id", buildWithEarlierImageLeftAs(List.of("<none>:<none>"), removed::add));
        assertEquals(List.of("old-id"), removed);

        removed.clear();
        // An earlier image still tagged elsewhere is kept, and one that has already vanished
        // leaves nothing to remove.
        buildWithEarlierImageLeftAs(List.of("localhost/valtevex/release:other"), removed::add);
        buildWithEarlierImageLeftAs(null, removed::add);
        assertEquals(List.of(), removed);
    }

    @Test
    void inspectOrRemoveFailuresNeverStopTheBuild() {
        // Every lookup throws here, yet the build still returns new-id and nothing is removed.
        SupersededImagePruner inspectFails = new SupersededImagePruner(
            reference -> {
                throw new IllegalStateException("daemon gone");
            },
            removed::add);
        assertEquals("new-id", inspectFails.buildThenPruneSuperseded(TAG, this::build));
        assertEquals(List.of(), removed);

        // An empty tag list also counts as untagged, so removal is tried; when it throws, the
        // build's id still comes back.
        assertEquals("new-id", buildWithEarlierImageLeftAs(List.of(), id -> {
            removed.add(id);
            throw new IllegalStateException("image in use");
        }));
        assertEquals(List.of("old-id"), removed);
    }
}
