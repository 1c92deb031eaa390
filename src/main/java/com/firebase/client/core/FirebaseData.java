/*
 * Keeps three snapshot trees (server-confirmed data, server data merged with local writes, and a
 * visible tree) plus a tree of pending put ids keyed by path. set records each local write in the
 * merged tree and tags its path with a fresh id. Server updates go into serverData and are folded
 * into mergedData by mergeServerAndPendingData, which leaves the merged node untouched while the
 * path or any ancestor still holds a pending id. setCompleted and clearPutIfMatching clear an id
 * only if it is still the one stored at that path, so acknowledging an older write cannot clear a
 * newer one.
 */
package com.firebase.client.core;

import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* package */class FirebaseData {

    /**
     * Source of put ids, increased on every nextSetId call, so ids within one instance are unique
     * and increasing.
     */
    private long currentSetId;
    private SnapshotHolder serverData;
    private SnapshotHolder mergedData;
    private SnapshotHolder visibleData;
    /**
     * Maps each path to the id of the newest pending write there; a null value means nothing is
     * pending at that exact path.
     */
    private Tree<Long> pendingPuts;

    FirebaseData() {
        this.currentSetId = 0;
        this.serverData = new SnapshotHolder();
        this.mergedData = new SnapshotHolder();
        this.visibleData = new SnapshotHolder();
        this.pendingPuts = new Tree<>();
    }

    /**
     * Builds the merged node for one subtree: an empty pending tree keeps the server node, a
     * pending id at this level keeps the local node whole, and otherwise only the children with
     * pending puts below them are merged recursively.
     */
    private static Node mergeSnapshotNodes(final Node serverNode, final Node pendingNode, Tree<Long> pendingPut) {
        if (pendingPut.isEmpty()) {
            return serverNode;
        } else if (pendingPut.getValue() != null) {
            return pendingNode;
        } else {
            // Merge each child that has pending puts below it into a copy of the server node
            final SnapshotHolder serverData = new SnapshotHolder();
            Path root = new Path("");

            // Seed the holder with the server node so that children without pending puts keep
            // their server values.
            serverData.update(root, serverNode);

            pendingPut.forEachChild(new Tree.TreeVisitor<Long>() {
                @Override
                public void visitTree(Tree<Long> tree) {
                    ChildName childName = ChildName.fromString(tree.getName());
                    Node serverChild = serverNode.getImmediateChild(childName);
                    Node pendingChild = pendingNode.getImmediateChild(childName);
                    // The same three rules apply one level down. A put at /a/b with none at /a
                    // gives server /a with only child b taken from the local node.
                    Node mergedChild = mergeSnapshotNodes(serverChild, pendingChild, tree);

                    serverData.update(new Path(childName.asString()), mergedChild);
                }
            });

            return serverData.getNode(root);
        }
    }

    public SnapshotHolder getVisibleData() {
        return this.visibleData;
    }

    public SnapshotHolder getServerData() {
        return this.serverData;
    }

    public SnapshotHolder getMergedData() {
        return this.mergedData;
    }

    /**
     * The returned flag reports whether the merged tree changed as a result of this server update.
     */
    public boolean updateServerData(Path path, Node serverNode) {
        this.serverData.update(path, serverNode);
        return this.mergeServerAndPendingData(path);
    }

    /**
     * Applies the given writes to the merged data and marks each path as having a pending put
     *
     * @param toSave List of tuples, in the form of (path, node)
     * @return A list of (path, id) pairs, one for each write
     */
    List<PathAndId> set(List<NodeAndPath> toSave) {
        List<PathAndId> setIds = new ArrayList<PathAndId>(toSave.size());
        Iterator<NodeAndPath> iter = toSave.iterator();
        while (iter.hasNext()) {
            NodeAndPath update = iter.next();
            Path updatePath = update.getPath();
            Node node = update.getNode();
            long setId = this.nextSetId();
            // A later write to the same path overwrites the stored id, which is what lets
            // acknowledgements of earlier writes be ignored.
            this.pendingPuts.subTree(updatePath).setValue(setId);
            mergedData.update(updatePath, node);
            setIds.add(new PathAndId(updatePath, setId));
        }
        return setIds;
    }

    /**
     * All given paths share one id, so they are cleared together by a matching acknowledgement.
     */
    long markPaths(List<Path> paths) {
        long setId = nextSetId();
        for (int i = 0; i < paths.size(); i++) {
            pendingPuts.subTree(paths.get(i)).setValue(setId);
        }
        return setId;
    }

    boolean clearPutIfMatching(long putId, Path path) {
        Tree<Long> subTree = pendingPuts.subTree(path);
        boolean result = false;
        Long value = subTree.getValue();
        // Only an exact id match clears the mark; a newer id at the path stays in place.
        if (value != null && value.equals(putId)) {
            subTree.setValue(null);
            result = true;
        }
        return result;
    }

    void setCompleted(List<PathAndId> setIds) {
        Iterator<PathAndId> iter = setIds.iterator();
        while (iter.hasNext()) {
            PathAndId pathAndId = iter.next();
            Tree<Long> pendingPutTree = pendingPuts.subTree(pathAndId.getPath());
            Long pendingPut = pendingPutTree.getValue();
            // Precondition: every acknowledged path must still carry a pending id, because the
            // next line dereferences it.
            assert pendingPut != null;
            // A newer write may have replaced the id here; in that case the path stays pending.
            if (pendingPut.equals(pathAndId.getId())) {
                pendingPutTree.setValue(null);
            }
        }
    }

    private long nextSetId() {
        // Post-increment: the first call returns 0, then 1, and so on.
        return currentSetId++;
    }

    boolean mergeServerAndPendingData(Path path) {
        boolean generatedEvent = false;
        Node serverNode = this.serverData.getNode(path);
        Node mergedNode = this.mergedData.getNode(path);
        Tree<Long> pendingPut = this.pendingPuts.subTree(path);
        boolean hasPendingPut = false;
        Tree<Long> tempSet = pendingPut;
        // Walks from the path up through its ancestors; an id at any of them means local data
        // still covers this path, so the merge is skipped.
        while (tempSet != null) {
            if (tempSet.getValue() != null) {
                hasPendingPut = true;
                break;
            }
            tempSet = tempSet.getParent();
        }
        if (!hasPendingPut) {
            Node newMergedNode = mergeSnapshotNodes(serverNode, mergedNode, pendingPut);
            // Identity check: any result that is a different object from the current merged node
            // counts as a change, even if its content is equal.
            if (newMergedNode != mergedNode) {
                mergedData.update(path, newMergedNode);
                generatedEvent = true;
            }

        }

        return generatedEvent;
    }

    /**
     * Empties the server data at path but keeps the nodes at each lowerBounds path, then
     * re-merges. Forgetting /a with lower bound /a/b leaves only /a/b under /a.
     */
    boolean forget(Path path, List<Path> lowerBounds) {
        int i;
        List<Node> childSnapshots = new ArrayList<Node>();
        for (i = 0; i < lowerBounds.size(); i++) {
            childSnapshots.add(serverData.getNode(lowerBounds.get(i)));
        }
        // The lower-bound nodes must be read before this wipe, because afterwards they would read
        // as empty.
        serverData.update(path, EmptyNode.Empty());
        for (i = 0; i < lowerBounds.size(); i++) {
            serverData.update(lowerBounds.get(i), childSnapshots.get(i));
        }
        return mergeServerAndPendingData(path);
    }
}
