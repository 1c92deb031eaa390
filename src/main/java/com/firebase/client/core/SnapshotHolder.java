package com.firebase.client.core;

import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;

/**
 * Holds one data tree, which changes by replacing the node at a path.
 */
public class SnapshotHolder {
    private Node rootNode;

    public SnapshotHolder() {
        this.rootNode = EmptyNode.Empty();
    }

    public void update(Path path, Node node) {
        // The root is replaced by the result of updateChild.
        this.rootNode = this.rootNode.updateChild(path, node);
    }

    public Node getNode(Path path) {
        return this.rootNode.getChild(path);
    }

    public Node getRootNode() {
        return this.rootNode;
    }
}
