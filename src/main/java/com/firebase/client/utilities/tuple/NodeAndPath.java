/*
 * Immutable pair of a data node and a path, kept together so both can be passed as one value.
 */
package com.firebase.client.utilities.tuple;

import com.firebase.client.core.Path;
import com.firebase.client.snapshot.Node;

public class NodeAndPath {
    private final Node node;
    private final Path path;

    public NodeAndPath(Node node, Path path) {
        this.node = node;
        this.path = path;
    }

    public Node getNode() {
        return this.node;
    }

    public Path getPath() {
        return this.path;
    }
}
