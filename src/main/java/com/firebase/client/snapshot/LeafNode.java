/*
 * Immutable leaf of the data tree, holding one value and its priority. Reading any child gives the
 * empty node. Any write below the leaf drops the value and builds a children node starting from
 * the empty node, so the leaf's value and priority are both lost.
 */
package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

/**
 * A node holding one value: a string, a number or a boolean. It has no children.
 */
public class LeafNode implements Node {
    private final Object value;
    private final NodePriority priority;

    public LeafNode(Object value, NodePriority priority) {
        this.value = value;
        this.priority = priority;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isLeafNode() {
        return true;
    }

    public Node getImmediateChild(ChildName name) {
        return EmptyNode.Empty();
    }

    public Node getChild(Path path) {
        // Only a path with no parent names the leaf itself; any deeper path finds nothing.
        return (path.getParent() == null) ? this : EmptyNode.Empty();
    }

    public Node updateChild(Path path, Node node) {
        // Writing below a leaf replaces the leaf with children.
        return (path.getParent() == null) ? node : EmptyNode.Empty().updateChild(path, node);
    }

    public Node updateImmediateChild(ChildName name, Node node) {
        return EmptyNode.Empty().updateImmediateChild(name, node);
    }

    public NodePriority getPriority() {
        return this.priority;
    }

    public Object getValue() {
        return this.value;
    }

    public ChildName getPredecessorChildName(ChildName childName, Node childNode) {
        return null;
    }

    public boolean equals(Object obj) {
        // Compares both value and priority; this method and hashCode call the value's methods
        // directly, so a leaf must not hold a null value.
        return (obj instanceof LeafNode) && this.value.equals(((LeafNode) obj).value)
                && this.priority.equals(((LeafNode) obj).priority);
    }

    public int hashCode() {
        return 31 * this.value.hashCode() + this.priority.hashCode();
    }

    public String toString() {
        return String.valueOf(this.value);
    }
}
