/*
 * Computes the differences between two snapshot trees at a path and reports them to a DiffListener
 * as lists of child events per path. diff takes the subtrees at the path from both roots and lets
 * diffRecursive walk them depth-first. diffChildrenRecursive merges each pair of child lists in
 * name-and-priority order and sorts the children into removed, added, moved and changed. Every
 * node diffRecursive visits whose content changed gets an onDiff call with its events, and one
 * whose only difference is its own priority gets a call with null events. When the starting node
 * changed or moved, propagateDiffUpward then reports it to each ancestor up to the root.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.core.Path;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.utilities.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SnapshotDiffer {
    /**
     * Null means every path is diffed in full; otherwise a path gets full child events only when
     * the mask's subtree there is non-empty, and elsewhere the child walk stops at the first
     * difference.
     */
    private Tree diffMask;
    private DiffListener callback;

    /**
     * Nothing is reported to ancestors when the node neither changed nor moved; the listener calls
     * for the subtree itself are made by diffRecursive either way.
     */
    public static void diff(Node oldRootNode, Node newRootNode, Path path, Tree diffMask, DiffListener listener) {
        Node oldNode = oldRootNode.getChild(path);
        Node newNode = newRootNode.getChild(path);
        SnapshotDiffer differ = new SnapshotDiffer(diffMask, listener);
        boolean changed = differ.diffRecursive(path, oldNode, newNode);
        // A priority change alone leaves changed false, so it is tracked separately; it needs both
        // sides non-empty, because an appearing or vanishing node is reported to its parent as
        // added or removed instead.
        boolean moved = !oldNode.isEmpty() && !newNode.isEmpty() && oldNode.getPriority().compareTo(newNode.getPriority()) != 0;

        if (changed || moved) {
            differ.propagateDiffUpward(path, oldRootNode, newRootNode, changed, moved);
        }

    }

    private SnapshotDiffer(Tree diffMask, DiffListener callback) {
        this.diffMask = diffMask;
        this.callback = callback;
    }

    /**
     * Returns whether the content under path differs, ignoring the node's own priority; a
     * priority-only difference reaches the listener with null events but returns false, so callers
     * can treat it as a move instead.
     */
    private boolean diffRecursive(Path path, Node oldNode, Node newNode) {
        boolean changed;
        ArrayList<Change> events = new ArrayList<Change>();
        if (oldNode.equals(newNode)) {
            changed = false;
        } else if (oldNode.isLeafNode() && newNode.isLeafNode()) {
            // For two leaves only the values decide changed; a priority difference is handled
            // after this chain.
            changed = !oldNode.getValue().equals(newNode.getValue());
        } else if (oldNode.isLeafNode()) {
            // A leaf replaced by children is diffed as if from an empty node, so every new child
            // gets CHILD_ADDED and its subtree is reported; the branch below is the reverse and
            // yields CHILD_REMOVED, and both count as changed even with no children.
            this.diffChildrenRecursive(path, (ChildrenNode) EmptyNode.Empty(), (ChildrenNode) newNode, events);
            changed = true;
        } else if (newNode.isLeafNode()) {
            this.diffChildrenRecursive(path, (ChildrenNode) oldNode, (ChildrenNode) EmptyNode.Empty(), events);
            changed = true;
        } else {
            changed = this.diffChildrenRecursive(path, (ChildrenNode) oldNode, (ChildrenNode) newNode, events);
        }

        // The child diffs inside diffChildrenRecursive have already called the listener for deeper
        // paths, so calls arrive bottom-up, children before their parent.
        if (changed) {
            this.callback.onDiff(path, newNode, events);
        } else if (oldNode.getPriority().compareTo(newNode.getPriority()) != 0) {
            this.callback.onDiff(path, newNode, null);
        }

        return changed;
    }

    /**
     * Walks both child iterators in one merge pass, which assumes both yield children in the order
     * nameAndPriorityCompare defines. A child whose priority changed shows up at different
     * positions on each side: its first sighting is parked in the added or removed list, and the
     * later sighting on the other side pairs the two as moved. Events are appended in the order
     * removed, added, moved, changed, and each child's subtree is diffed before its own event is
     * added.
     */
    private boolean diffChildrenRecursive(final Path path, ChildrenNode oldNode, ChildrenNode newNode, List<Change> events) {
        boolean changed = false;
        final boolean shouldDiff = this.diffMask == null || !this.diffMask.subTree(path).isEmpty();

        List<Map.Entry<ChildName, Node>> addedChildList = new ArrayList<Map.Entry<ChildName, Node>>();
        List<Map.Entry<ChildName, Node>> removedChildList = new ArrayList<Map.Entry<ChildName, Node>>();
        List<Pair<Map.Entry<ChildName, Node>>> movedChildList = new ArrayList<Pair<Map.Entry<ChildName, Node>>>();
        List<Map.Entry<ChildName, Node>> changedChildList = new ArrayList<Map.Entry<ChildName, Node>>();
        // These maps give a parked child's slot in the added or removed list; slots are later set
        // to null rather than removed so that recorded indices stay valid.
        Map<ChildName, Integer> addedChildMap = new HashMap<ChildName, Integer>();
        Map<ChildName, Integer> removedChildMap = new HashMap<ChildName, Integer>();
        Iterator<Map.Entry<ChildName, Node>> oldIterator = oldNode.iterator();
        Iterator<Map.Entry<ChildName, Node>> newIterator = newNode.iterator();
        Map.Entry<ChildName, Node> oldChild;
        if (oldIterator.hasNext()) {
            oldChild = oldIterator.next();
        } else {
            oldChild = null;
        }

        Map.Entry<ChildName, Node> newChild;
        if (newIterator.hasNext()) {
            newChild = newIterator.next();
        } else {
            newChild = null;
        }

        // Runs until both sides are exhausted; compareChildren sorts a null side last, so the rest
        // of the other side is drained.
        while (oldChild != null || newChild != null) {
            int cmp = this.compareChildren(oldChild, newChild);
            int addedIndex;
            int removedIndex;
            if (cmp < 0) {
                assert oldChild != null;

                // Example: old order a, b and new order b, a. New b is met first with cmp > 0 and
                // parked in addedChildList. Old b is reached last, is found here, is paired as
                // moved, and its added slot is nulled so no CHILD_ADDED is emitted for it.
                if (addedChildMap.containsKey(oldChild.getKey())) {
                    addedIndex = addedChildMap.get(oldChild.getKey());
                    movedChildList.add(new Pair<Map.Entry<ChildName, Node>>(oldChild, addedChildList.get(addedIndex)));
                    addedChildList.set(addedIndex, null);
                } else {
                    removedIndex = removedChildList.size();
                    removedChildMap.put(oldChild.getKey(), removedIndex);
                    removedChildList.add(oldChild);
                }

                changed = true;
                if (oldIterator.hasNext()) {
                    oldChild = oldIterator.next();
                } else {
                    oldChild = null;
                }
            } else if (cmp > 0) {
                assert newChild != null;

                // Mirror of the case above: the old sighting came first and is parked in
                // removedChildList.
                if (removedChildMap.containsKey(newChild.getKey())) {
                    removedIndex = removedChildMap.get(newChild.getKey());
                    movedChildList.add(new Pair<Map.Entry<ChildName, Node>>(removedChildList.get(removedIndex), newChild));
                    removedChildList.set(removedIndex, null);
                } else {
                    addedIndex = addedChildList.size();
                    addedChildMap.put(newChild.getKey(), addedIndex);
                    addedChildList.add(newChild);
                }

                changed = true;
                if (newIterator.hasNext()) {
                    newChild = newIterator.next();
                } else {
                    newChild = null;
                }
            } else {
                assert newChild != null;

                Path childPath = path.child(newChild.getKey().asString());

                assert oldChild != null;

                // Same key at the same merge position but a different priority still counts as a
                // move; such a child is diffed once, in the moved loop below.
                if (oldChild.getValue().getPriority().compareTo(newChild.getValue().getPriority()) != 0) {
                    movedChildList.add(new Pair<Map.Entry<ChildName, Node>>(oldChild, newChild));
                    changed = true;
                } else if (this.diffRecursive(childPath, oldChild.getValue(), newChild.getValue())) {
                    changedChildList.add(newChild);
                    changed = true;
                }

                if (oldIterator.hasNext()) {
                    oldChild = oldIterator.next();
                } else {
                    oldChild = null;
                }

                if (newIterator.hasNext()) {
                    newChild = newIterator.next();
                } else {
                    newChild = null;
                }
            }

            // Without a diff mask for this path, only whether anything changed matters
            if (!shouldDiff && changed) {
                return true;
            }
        }

        int i;
        Path childPath;
        Change change;
        // Null slots are children later matched as moved and are skipped; each removed subtree is
        // diffed against an empty node so listeners at deeper paths are told too.
        for (i = 0; i < removedChildList.size(); ++i) {
            Map.Entry<ChildName, Node> removedChild = removedChildList.get(i);
            if (removedChild != null) {
                childPath = path.child(removedChild.getKey().asString());
                this.diffRecursive(childPath, removedChild.getValue(), EmptyNode.Empty());
                change = new Change(Constants.EventType.CHILD_REMOVED, removedChild.getValue(), removedChild.getKey());
                events.add(change);
            }
        }

        for (i = 0; i < addedChildList.size(); ++i) {
            Map.Entry<ChildName, Node> addedChild = addedChildList.get(i);
            if (addedChild != null) {
                childPath = path.child(addedChild.getKey().asString());
                // The predecessor is looked up in the new children using the added child's own
                // priority, so it reflects the new ordering.
                ChildName prevChildName = newNode.getPredecessorChildName(addedChild.getKey(), addedChild.getValue());
                this.diffRecursive(childPath, EmptyNode.Empty(), addedChild.getValue());
                change = new Change(Constants.EventType.CHILD_ADDED, addedChild.getValue(), addedChild.getKey(), prevChildName);
                events.add(change);
            }
        }

        // CHILD_MOVED is queued before the child is diffed; if its content changed too, it is also
        // added to changedChildList, so it yields CHILD_MOVED and later CHILD_CHANGED.
        for (i = 0; i < movedChildList.size(); ++i) {
            Pair<Map.Entry<ChildName, Node>> pair = movedChildList.get(i);
            Map.Entry<ChildName, Node> fromChild = pair.getFirst();
            Map.Entry<ChildName, Node> toChild = pair.getSecond();
            childPath = path.child(toChild.getKey().asString());
            ChildName prevChildName = newNode.getPredecessorChildName(toChild.getKey(), toChild.getValue());
            change = new Change(Constants.EventType.CHILD_MOVED, toChild.getValue(), toChild.getKey(), prevChildName);
            events.add(change);
            if (this.diffRecursive(childPath, fromChild.getValue(), toChild.getValue())) {
                changedChildList.add(toChild);
            }
        }

        for (i = 0; i < changedChildList.size(); ++i) {
            Map.Entry<ChildName, Node> changedChild = changedChildList.get(i);
            ChildName prevChildName = newNode.getPredecessorChildName(changedChild.getKey(), changedChild.getValue());
            Change changedEvent = new Change(Constants.EventType.CHILD_CHANGED, changedChild.getValue(), changedChild.getKey(), prevChildName);
            events.add(changedEvent);
        }

        return changed;
    }

    /**
     * Negative means the old-side entry a is handled first, positive means the new-side entry b,
     * and zero means the same name whatever the priorities. A null side sorts after everything;
     * both being null never reaches here because the loop stops first.
     */
    private int compareChildren(Map.Entry<ChildName, Node> a, Map.Entry<ChildName, Node> b) {
        return a == null ? 1 : (b == null ? -1 : (a.getKey().equals(b.getKey()) ? 0 : NodeUtilities.nameAndPriorityCompare(a.getKey(), a.getValue().getPriority(), b.getKey(), b.getValue().getPriority())));
    }

    /**
     * Climbs from path toward the root. At each ancestor it reports the one child on the way as
     * added, removed, moved and/or changed, and the predecessor name is taken from the new parent
     * node. An ancestor excluded by the mask gets no call, but the climb goes on past it.
     */
    private void propagateDiffUpward(Path path, Node oldRootNode, Node newRootNode, boolean changed, boolean moved) {
        // Example: for a path two levels deep, the first pass reports the lower child to its
        // parent, and the second reports that parent to the root.
        while (path.getParent() != null) {
            Node oldNode = oldRootNode.getChild(path);
            Node newNode = newRootNode.getChild(path);
            Path parentPath = path.getParent();
            if (this.diffMask == null || !this.diffMask.subTree(parentPath).isEmpty()) {
                Node newParentSnapshotNode = newRootNode.getChild(parentPath);
                ArrayList<Change> events = new ArrayList<Change>();
                ChildName nodeName = ChildName.fromString(path.getBack());
                // Old empty means the child appeared and new empty means it vanished; otherwise it
                // exists on both sides and the flags choose CHILD_MOVED, CHILD_CHANGED or both.
                if (oldNode.isEmpty()) {
                    ChildName prevName = newParentSnapshotNode.getPredecessorChildName(nodeName, newNode);
                    events.add(new Change(Constants.EventType.CHILD_ADDED, newNode, nodeName, prevName));
                } else if (newNode.isEmpty()) {
                    events.add(new Change(Constants.EventType.CHILD_REMOVED, oldNode, nodeName));
                } else {
                    ChildName prevName = newParentSnapshotNode.getPredecessorChildName(nodeName, newNode);
                    if (moved) {
                        events.add(new Change(Constants.EventType.CHILD_MOVED, newNode, nodeName, prevName));
                    }

                    if (changed) {
                        events.add(new Change(Constants.EventType.CHILD_CHANGED, newNode, nodeName, prevName));
                    }
                }

                this.callback.onDiff(parentPath, newParentSnapshotNode, events);
            }

            // A move below shows up as a change further up the tree
            if (moved) {
                changed = true;
            }

            path = parentPath;
            // Cleared after the first level, so CHILD_MOVED reaches only the immediate parent.
            moved = false;
        }

    }

    /**
     * Receives a path, the new node there and that node's child events; events is null when only
     * the node's own priority differed.
     */
    public interface DiffListener {
        void onDiff(Path path, Node node, List<Change> events);
    }
}
