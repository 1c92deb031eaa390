/*
 * A children node that keeps a second map of its children keyed by name and priority. Iteration,
 * traversal, first and last lookup and predecessor lookup follow that order, while the inherited
 * children map serves lookup by name. from builds the sorted map from an existing ChildrenNode,
 * and updateImmediateChild replaces one child in both maps and returns a new node. Iterators and
 * visitors unwrap each NameAndPriority key back to its ChildName, and the entries and iterator
 * returned reject changes.
 */
package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;
import com.firebase.client.collection.LLRBNode;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class SortedChildrenNode extends ChildrenNode {
    /**
     * Must hold the same children as the inherited children map, each under the key built from its
     * name and current priority; updateImmediateChild keeps the two maps in step.
     */
    private ImmutableSortedMap<NameAndPriority, Node> sortedChildren;
    public static Comparator<NameAndPriority> defaultComparator = new Comparator<NameAndPriority>() {
        public int compare(NameAndPriority o1, NameAndPriority o2) {
            return o1.compareTo(o2);
        }
    };

    /**
     * insert returns a map that is assigned back on each pass, so the map grows one child at a
     * time.
     */
    public static SortedChildrenNode from(ChildrenNode childrenNode) {
        ImmutableSortedMap<NameAndPriority, Node> sortedChildren = new ImmutableSortedMap<NameAndPriority, Node>(defaultComparator);

        for (Map.Entry<ChildName, Node> entry : childrenNode) {
            Node node = entry.getValue();
            NameAndPriority nameAndPriority = new NameAndPriority(entry.getKey(), node.getPriority());
            sortedChildren = sortedChildren.insert(nameAndPriority, node);
        }

        return new SortedChildrenNode(childrenNode.priority, childrenNode.children, sortedChildren);
    }

    public SortedChildrenNode(NodePriority priority, ImmutableSortedMap<ChildName, Node> children, ImmutableSortedMap<NameAndPriority, Node> sortedChildren) {
        super(priority, children);
        this.sortedChildren = sortedChildren;
    }

    /**
     * Only this node's own priority changes; both child maps are shared with the new node, because
     * they are keyed by the children's priorities, not this one.
     */
    public SortedChildrenNode updatePriority(NodePriority priority) {
        return new SortedChildrenNode(priority, this.children, this.sortedChildren);
    }

    public Node updateImmediateChild(ChildName name, Node node) {
        Node oldChild = this.getImmediateChild(name);
        ImmutableSortedMap<ChildName, Node> newChildren = this.children.remove(name);
        // The old sorted entry can only be found by rebuilding its key with the old child's
        // priority; a key built from the new node's priority would miss it when the priority
        // changed and leave a stale entry.
        NameAndPriority sortedKey = new NameAndPriority(name, oldChild.getPriority());
        ImmutableSortedMap<NameAndPriority, Node> newSortedChildren = this.sortedChildren.remove(sortedKey);
        // An empty node means deletion: the child is removed from both maps and nothing is
        // inserted.
        if(!node.isEmpty()) {
            newChildren = newChildren.insert(name, node);
            NameAndPriority newSortedKey = new NameAndPriority(name, node.getPriority());
            newSortedChildren = newSortedChildren.insert(newSortedKey, node);
        }

        return new SortedChildrenNode(this.priority, newChildren, newSortedChildren);
    }

    /**
     * The lookup key is built from childNode's priority, so the caller must pass a node whose
     * priority matches where the child sits in the sorted map; the result is null when
     * getPredecessorKey finds none.
     */
    public ChildName getPredecessorChildName(ChildName childName, Node childNode) {
        NameAndPriority key = this.sortedChildren.getPredecessorKey(new NameAndPriority(childName, childNode.getPriority()));
        return key == null?null:key.getName();
    }

    /**
     * Yields children in name-and-priority order and wraps each entry so that callers see
     * ChildName keys.
     */
    public Iterator<Map.Entry<ChildName, Node>> iterator() {
        final Iterator<Map.Entry<NameAndPriority, Node>> iter = this.sortedChildren.iterator();
        return new Iterator<Map.Entry<ChildName, Node>>() {
            public boolean hasNext() {
                return iter.hasNext();
            }

            public Map.Entry<ChildName, Node> next() {
                final Map.Entry<NameAndPriority, Node> wrapped = iter.next();
                return new Map.Entry<ChildName, Node>() {
                    public ChildName getKey() {
                        return wrapped.getKey().getName();
                    }

                    public Node getValue() {
                        return wrapped.getValue();
                    }

                    public Node setValue(Node value) {
                        throw new UnsupportedOperationException("setValue called on immutable collection");
                    }
                };
            }

            public void remove() {
                throw new UnsupportedOperationException("remove called on immutable collection");
            }
        };
    }

    public void forEachChild(final ChildrenNode.ChildVisitor visitor) {
        LLRBNode.NodeVisitor<NameAndPriority, Node> wrapper = new LLRBNode.NodeVisitor<NameAndPriority, Node>() {
            public void visitEntry(NameAndPriority key, Node value) {
                visitor.visitEntry(key.getName(), value);
            }
        };
        this.sortedChildren.inOrderTraversal(wrapper);
    }

    /**
     * reverse selects the reverse-order traversal; the visitor's shouldContinue result is passed
     * through unchanged.
     */
    public void forEachChild(final ChildrenNode.ShortCircuitingChildVisitor visitor, boolean reverse) {
        LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node> wrapper = new LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node>() {
            public boolean shouldContinue(NameAndPriority key, Node value) {
                return visitor.shouldContinue(key.getName(), value);
            }
        };
        if(reverse) {
            this.sortedChildren.shortCircuitingReverseOrderTraversal(wrapper);
        } else {
            this.sortedChildren.shortCircuitingInOrderTraversal(wrapper);
        }

    }

    /**
     * First and last go by priority order, not by name; each is null when the sorted map has no
     * min or max key.
     */
    public ChildName getFirstChildName() {
        NameAndPriority minKey = this.sortedChildren.getMinKey();
        return minKey != null?minKey.getName():null;
    }

    public ChildName getLastChildName() {
        NameAndPriority maxKey = this.sortedChildren.getMaxKey();
        return maxKey != null?maxKey.getName():null;
    }
}
