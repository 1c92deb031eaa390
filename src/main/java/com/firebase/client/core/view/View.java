package com.firebase.client.core.view;

import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.ListenerContainer;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What one query shows, and the listeners on it. Events are raised by posting each listener's event
 * runner to the Context's event thread.
 */
public abstract class View {
    protected Query query;
    protected Node snapshotNode;
    /**
     * Set once by markComplete and never cleared; until then no VALUE event is raised.
     */
    protected boolean complete;
    private final Context ctx;
    private final List<ListenerContainer> callbacks = new ArrayList<ListenerContainer>();

    protected View(Query query, Node snapshotNode, Context ctx) {
        this.query = query;
        this.snapshotNode = snapshotNode;
        this.ctx = ctx;
    }

    /**
     * A CHILD_ADDED change, with its previous name, for each child of the node.
     */
    protected List<Change> generateChangesForSnapshot(Node node) {
        List<Change> changes = new ArrayList<Change>();
        // A leaf gives no changes, and so does the empty node, which has no children; any other
        // node is read as a ChildrenNode.
        if (!node.isLeafNode()) {
            for (Map.Entry<ChildName, Node> child : (ChildrenNode) node) {
                ChildName prevName = node.getPredecessorChildName(child.getKey(), child.getValue());
                changes.add(new Change(Constants.EventType.CHILD_ADDED, child.getValue(), child.getKey(), prevName));
            }
        }
        return changes;
    }

    /**
     * Raises the changes that filterChanges keeps; null from it raises nothing.
     */
    public void processChanges(Node snapshotNode, List<Change> changes) {
        List<Change> filtered = this.filterChanges(snapshotNode, changes);
        if (filtered != null) {
            this.raiseEvents(filtered, this.callbacks);
        }
    }

    /**
     * Updates snapshotNode from the changes and returns those this view shows.
     */
    protected abstract List<Change> filterChanges(Node snapshotNode, List<Change> changes);

    /**
     * The new listener gets the data already shown: its children, then the value once complete.
     */
    public void addCallback(ListenerContainer callback) {
        this.callbacks.add(callback);
        // Only the new listener gets this replay; existing listeners get nothing.
        List<Change> changes = this.generateChangesForSnapshot(this.snapshotNode);
        if (this.complete) {
            changes.add(new Change(Constants.EventType.VALUE, this.snapshotNode));
        }
        this.raiseEvents(changes, Collections.singletonList(callback));
    }

    /**
     * A null callback removes them all.
     */
    public void removeCallback(ListenerContainer callback) {
        Iterator<ListenerContainer> iter = this.callbacks.iterator();
        while (iter.hasNext()) {
            ListenerContainer existing = iter.next();
            // Matching uses equals, so every equal container is removed, not just the first.
            if (callback == null || callback.equals(existing)) {
                iter.remove();
            }
        }
    }

    public boolean hasCallbacks() {
        return !this.callbacks.isEmpty();
    }

    public boolean isComplete() {
        return this.complete;
    }

    /**
     * The first time, the listeners get the value shown.
     */
    public void markComplete() {
        // Later calls raise nothing, so the value is raised at most once here.
        if (!this.complete) {
            this.complete = true;
            List<Change> changes = new ArrayList<Change>();
            changes.add(new Change(Constants.EventType.VALUE, this.snapshotNode));
            this.raiseEvents(changes, this.callbacks);
        }
    }

    public QueryParams getParams() {
        return this.query.getParams();
    }

    public Query getQuery() {
        return this.query;
    }

    public Node getSnapshotNode() {
        return this.snapshotNode;
    }

    public void raiseCancelEvents(FirebaseError error) {
        // Each cancel runs on the event thread like other events; the listeners stay registered.
        for (ListenerContainer callback : this.callbacks) {
            this.ctx.runOnEventThread(callback.getCancelEventRunner(error));
        }
    }

    private void raiseEvents(List<Change> changes, List<ListenerContainer> listeners) {
        for (Change change : changes) {
            // Change-major order: every listener gets one change before any listener gets the
            // next.
            for (ListenerContainer listener : listeners) {
                // Listeners skip event types they do not respond to.
                if (listener.respondsTo(change.getEventType())) {
                    this.ctx.runOnEventThread(listener.getEventRunner(listener.createEvent(change, this.query)));
                }
            }
        }
    }
}
