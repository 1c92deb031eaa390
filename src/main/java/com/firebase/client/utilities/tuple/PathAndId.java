/*
 * Immutable pair of a path and a numeric long identifier.
 */
package com.firebase.client.utilities.tuple;

import com.firebase.client.core.Path;

public class PathAndId {
    private final Path path;
    private final long id;

    public PathAndId(Path path, long id) {
        this.path = path;
        this.id = id;
    }

    public Path getPath() {
        return this.path;
    }

    public long getId() {
        return this.id;
    }
}
