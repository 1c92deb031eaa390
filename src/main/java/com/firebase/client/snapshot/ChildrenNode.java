/*
 * Immutable branch of the data tree whose children live in an ImmutableSortedMap; each update
 * builds a new node from the map that insert or remove returns. Path lookups and writes recurse
 * from the path's last segment back toward the root, reading or rebuilding one level per call.
 * Removing the last child collapses the node into the shared empty node, and adding a child that
 * has a priority hands the result to SortedChildrenNode.from. Equality and hashing walk the
 * children in iteration order and include the node's own priority.
 */
package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;
import com.firebase.client.collection.LLRBNode;
import com.firebase.client.core.Path;

import java.util.Iterator;
import java.util.Map;

/**
 * A node made of named children, which iterate by name. Once a child carries a priority the node
 * becomes a SortedChildrenNode, so that its children iterate by priority, then name.
 */
public class ChildrenNode implements Node, Iterable<Map.Entry<ChildName, Node>> {
    protected final NodePriority priority;
    protected final ImmutableSortedMap<ChildName, Node> children;

    public ChildrenNode(NodePriority priority, ImmutableSortedMap<ChildName, Node> children) {
        this.priority = priority;
        this.children = children;
    }

    public boolean isEmpty() {
        return this.children.isEmpty();
    }

    public boolean isLeafNode() {
        return false;
    }

    public Node getImmediateChild(ChildName name) {
        Node child = this.children.get(name);
        return (child == null) ? EmptyNode.Empty() : child;
    }

    /**
     * Recursion ends where getParent returns null, which yields this node, then descends one name
     * per level; for a/b it resolves a, then b inside a.
     */
    public Node getChild(Path path) {
        Path parent = path.getParent();
        return (parent == null) ? this : this.getChild(parent).getImmediateChild(ChildName.fromString(path.getBack()));
    }

    /**
     * Rebuilds from the bottom up: it puts node into a copy of its parent, then writes that new
     * parent back at the parent path, until a path with no parent returns the replacement itself.
     */
    public Node updateChild(Path path, Node node) {
        Path parent = path.getParent();
        if (parent == null) {
            return node;
        }
        Node newParent = this.getChild(parent).updateImmediateChild(ChildName.fromString(path.getBack()), node);
        return this.updateChild(parent, newParent);
    }

    public Node updateImmediateChild(ChildName name, Node node) {
        // An empty node as the value means delete, so the name is removed instead of an empty
        // child being stored.
        ImmutableSortedMap<ChildName, Node> newChildren = node.isEmpty() ? this.children.remove(name) : this.children.insert(name, node);
        // With no children left the node becomes the empty node, and its own priority is dropped
        // along with it.
        if (newChildren.isEmpty()) {
            return EmptyNode.Empty();
        }
        ChildrenNode updated = new ChildrenNode(this.priority, newChildren);
        // Only the new child's priority is checked: a child without one keeps plain name order,
        // and a child with one turns the result into a SortedChildrenNode.
        return node.getPriority().isEmpty() ? updated : SortedChildrenNode.from(updated);
    }

    public ChildrenNode updatePriority(NodePriority priority) {
        return new ChildrenNode(priority, this.children);
    }

    public NodePriority getPriority() {
        return this.priority;
    }

    /**
     * The children as a map of plain values, or null when there are none.
     */
    public Object getValue() {
        return NodeUtilities.valueFromNode(this, false);
    }

    public ChildName getPredecessorChildName(ChildName childName, Node childNode) {
        return this.children.getPredecessorKey(childName);
    }

    public Iterator<Map.Entry<ChildName, Node>> iterator() {
        return this.children.iterator();
    }

    public void forEachChild(ChildVisitor visitor) {
        this.children.inOrderTraversal(visitor);
    }

    /**
     * Stops as soon as the visitor returns false; reverse walks from the last child to the first.
     */
    public void forEachChild(final ShortCircuitingChildVisitor visitor, boolean reverse) {
        LLRBNode.ShortCircuitingNodeVisitor<ChildName, Node> wrapper = new LLRBNode.ShortCircuitingNodeVisitor<ChildName, Node>() {
            public boolean shouldContinue(ChildName key, Node value) {
                return visitor.shouldContinue(key, value);
            }
        };
        if (reverse) {
            this.children.shortCircuitingReverseOrderTraversal(wrapper);
        } else {
            this.children.shortCircuitingInOrderTraversal(wrapper);
        }
    }

    public ChildName getFirstChildName() {
        return this.children.getMinKey();
    }

    public ChildName getLastChildName() {
        return this.children.getMaxKey();
    }

    /**
     * Equal when both are empty, or when priorities and children are equal, whichever order the
     * two iterate in.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ChildrenNode)) {
            return false;
        }
        ChildrenNode other = (ChildrenNode) obj;
        // Two empty nodes are equal without their priorities being compared, and an empty node
        // never equals a non-empty one.
        if (this.isEmpty() || other.isEmpty()) {
            return this.isEmpty() && other.isEmpty();
        }
        Iterator<Map.Entry<ChildName, Node>> mine = this.children.iterator();
        Iterator<Map.Entry<ChildName, Node>> theirs = other.children.iterator();
        while (mine.hasNext() && theirs.hasNext()) {
            Map.Entry<ChildName, Node> a = mine.next();
            Map.Entry<ChildName, Node> b = theirs.next();
            if (!a.getKey().equals(b.getKey()) || !a.getValue().equals(b.getValue())) {
                return false;
            }
        }
        // Both iterators must run out together, so a node whose children are only a prefix of the
        // other's is not equal.
        return !mine.hasNext() && !theirs.hasNext() && this.priority.equals(other.priority);
    }

    public int hashCode() {
        int hash = this.priority.hashCode();
        for (Map.Entry<ChildName, Node> entry : this.children) {
            // Folds each name and child into the hash in iteration order, starting from the
            // priority's hash.
            hash = 31 * hash + entry.getKey().hashCode() * 17 + entry.getValue().hashCode();
        }
        return hash;
    }

    public String toString() {
        return String.valueOf(this.getValue());
    }

    public abstract static class ChildVisitor implements LLRBNode.NodeVisitor<ChildName, Node> {
        public void visitEntry(ChildName key, Node value) {
            this.visitChild(key, value);
        }

        public abstract void visitChild(ChildName name, Node child);
    }

    public interface ShortCircuitingChildVisitor {
        boolean shouldContinue(ChildName name, Node child);
    }
}
