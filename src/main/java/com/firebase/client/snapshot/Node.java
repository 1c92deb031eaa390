package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

/**
 * An immutable piece of the data tree: a leaf value or a set of named children, each with a
 * priority. Updates return a new node. Two nodes are equal when their contents are.
 */
public interface Node {

    boolean isEmpty();

    boolean isLeafNode();

    /**
     * A missing child, or any child of a leaf, is the empty node.
     */
    Node getImmediateChild(ChildName name);

    Node getChild(Path path);

    /**
     * An empty path replaces the whole node with the given one.
     */
    Node updateChild(Path path, Node node);

    /**
     * An empty node removes the child.
     */
    Node updateImmediateChild(ChildName name, Node node);

    /**
     * Never null; a node without a priority has the empty priority.
     */
    NodePriority getPriority();

    /**
     * A leaf's value, or for children a plain map built by NodeUtilities; null when empty.
     */
    Object getValue();

    /**
     * The name of the child sorting just before the given one, or null when it is first.
     */
    ChildName getPredecessorChildName(ChildName childName, Node childNode);
}
