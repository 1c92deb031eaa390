/*
 * Checks the snapshot tree and its bookkeeping without a network. It covers how ChildrenNode
 * orders children and names predecessors, and what SnapshotDiffer reports between two trees. It
 * also covers how FirebaseData lays pending writes over server data until each write is marked
 * completed. node and names build a tree from plain maps and list its children in iteration order.
 */
package com.firebase.client.core;

import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.SnapshotDiffer;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Child order, predecessor names, the differ's events and the merge of server data with pending
 * writes.
 */
public class DataModelTest {

    private static Node node(Object value) {
        return NodeUtilities.nodeFromValue(value);
    }

    /**
     * Casts to ChildrenNode, so it suits only nodes with children; its iteration order is the sort
     * order under test.
     */
    private static String names(Node node) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<ChildName, Node> child : (ChildrenNode) node) {
            names.add(child.getKey().asString());
        }
        return String.join(",", names);
    }

    @Test
    public void childrenSortByPriorityThenNameWithIntegerNamesNumerically() {
        // Without priorities, integer names come first in numeric order, 9 before 10, with 7 ahead
        // of 007. Other names follow.
        Node plain = node(Map.of("b", 1, "10", 1, "9", 1, "007", 1, "7", 1));
        assertEquals("7,007,9,10,b", names(plain));
        // Children with priority follow all those without: numbers in ascending order, 1.5 before
        // 2, then the string priority x.
        Node sorted = plain.updateImmediateChild(ChildName.fromString("s"), node(Map.of(".value", 1, ".priority", "x")))
                .updateImmediateChild(ChildName.fromString("n2"), node(Map.of(".value", 1, ".priority", 2)))
                .updateImmediateChild(ChildName.fromString("n1"), node(Map.of(".value", 1, ".priority", 1.5)));
        assertEquals("7,007,9,10,b,n1,n2,s", names(sorted));
        // n1 is the first child with a priority, so its predecessor is b, the last one without.
        assertEquals("b", sorted.getPredecessorChildName(ChildName.fromString("n1"), sorted.getImmediateChild(ChildName.fromString("n1"))).asString());
        assertNull(sorted.getPredecessorChildName(ChildName.fromString("7"), sorted.getImmediateChild(ChildName.fromString("7"))));
        // A plain value drops s's priority, moving it among the children without priority, after
        // b.
        Node moved = sorted.updateImmediateChild(ChildName.fromString("s"), node(1));
        assertEquals("7,007,9,10,b,s,n1,n2", names(moved));
        // Setting a child to null removes it; paths with and without a leading slash name the same
        // child.
        assertEquals(node(Map.of("b", 1, "s", 1)), moved.updateChild(new Path("/n1"), node(null)).updateChild(new Path("n2"), node(null))
                .updateChild(new Path("7"), node(null)).updateChild(new Path("007"), node(null)).updateChild(new Path("9"), node(null))
                .updateChild(new Path("10"), node(null)));
        // With true, the export keeps priorities as .value/.priority maps; numbers come back as
        // Long and Double.
        assertEquals(Map.of("b", 1L, "s", Map.of(".value", 1L, ".priority", 2.0)),
                NodeUtilities.valueFromNode(node(Map.of("b", 1, "s", Map.of(".value", 1, ".priority", 2))), true));
    }

    @Test
    public void differReportsRemovedAddedMovedAndChangedChildren() {
        Node oldRoot = node(Map.of("list", Map.of("a", 1, "b", 2, "c", 3)));
        Node newRoot = node(Map.of("list", Map.of("b", Map.of(".value", 2, ".priority", 9), "c", 4, "d", 5)));
        final List<String> events = new ArrayList<String>();
        // The listener gets each changed path with its change list, which may be null.
        SnapshotDiffer.diff(oldRoot, newRoot, new Path("/list"), null, new SnapshotDiffer.DiffListener() {
            public void onDiff(Path path, Node node, List<Change> changes) {
                for (Change change : changes == null ? Collections.<Change>emptyList() : changes) {
                    events.add(path + " " + change.getEventType() + " " + change.getChildName().asString() + " after " + change.getPrevName());
                }
            }
        });
        // Within a path the order is removed, added, moved, changed. d follows c by name, and b
        // moves to the end for priority 9. The parent path then reports list as changed.
        assertEquals(List.of("/list CHILD_REMOVED a after null", "/list CHILD_ADDED d after ChildName(\"c\")",
                "/list CHILD_MOVED b after ChildName(\"d\")", "/list CHILD_CHANGED c after null", "/ CHILD_CHANGED list after null"), events);
    }

    @Test
    public void pendingWriteKeepsItsValueOverServerDataUntilCompleted() {
        FirebaseData data = new FirebaseData();
        Path title = new Path("/doc/title");
        // Two pending writes to the same path; each returns the ids that later mark it completed.
        List<PathAndId> first = data.set(Collections.singletonList(new NodeAndPath(node("mine"), title)));
        List<PathAndId> second = data.set(Collections.singletonList(new NodeAndPath(node("mine again"), title)));
        // Server data arriving under /doc counts as a change.
        assertTrue(data.updateServerData(new Path("/doc"), node(Map.of("title", "server", "body", "text"))));
        // The latest pending write wins over the server's title, while body comes from the server.
        assertEquals(node(Map.of("title", "mine again", "body", "text")), data.getMergedData().getNode(new Path("/doc")));
        data.setCompleted(first);
        // After the first write completes, the second still hides the server value, so the merge
        // reports no change.
        assertFalse(data.mergeServerAndPendingData(title));
        data.setCompleted(second);
        // Completing the last pending write lets the server value through.
        assertTrue(data.mergeServerAndPendingData(title));
        assertEquals(node("server"), data.getMergedData().getNode(title));
    }
}
