/*
 * Immutable record of one event a view may raise. Views build lists of these from snapshots and
 * pass each to a listener container's createEvent to make the listener's event. The child name and
 * previous name stay null for events that are not about a child.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.Node;

/**
 * One event a view may raise: the node it carries, and for child events the child's name and the
 * name of the child before it.
 */
public class Change {
    private final Constants.EventType eventType;
    private final Node snapshotNode;
    /**
     * Null for VALUE changes, which are built with the two-argument constructor.
     */
    private final ChildName childName;
    /**
     * Name of the sibling sorting just before this child, or null when it is first or not given;
     * View fills it from getPredecessorChildName.
     */
    private final ChildName prevName;

    public Change(Constants.EventType eventType, Node snapshotNode, ChildName childName, ChildName prevName) {
        this.eventType = eventType;
        this.snapshotNode = snapshotNode;
        this.childName = childName;
        this.prevName = prevName;
    }

    public Change(Constants.EventType eventType, Node snapshotNode, ChildName childName) {
        this(eventType, snapshotNode, childName, null);
    }

    public Change(Constants.EventType eventType, Node snapshotNode) {
        this(eventType, snapshotNode, null, null);
    }

    public Constants.EventType getEventType() {
        return this.eventType;
    }

    public Node getSnapshotNode() {
        return this.snapshotNode;
    }

    public ChildName getChildName() {
        return this.childName;
    }

    public ChildName getPrevName() {
        return this.prevName;
    }

    public String toString() {
        return "Change: " + this.eventType + " " + this.childName + " after " + this.prevName + ": " + this.snapshotNode;
    }
}
