package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.snapshot.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a location with no query limits: it shows all of the data there.
 */
public class DefaultView extends View {

    public DefaultView(Query query, Node snapshotNode, Context ctx) {
        super(query, snapshotNode, ctx);
    }

    /**
     * Keeps every change, and once complete adds the new value.
     */
    @Override
    protected List<Change> filterChanges(Node snapshotNode, List<Change> changes) {
        // The stored node must be replaced before returning, since addCallback later replays from
        // it.
        this.snapshotNode = snapshotNode;
        List<Change> filtered = new ArrayList<Change>(changes);
        // VALUE goes last, so listeners see child events before the value; this never returns
        // null.
        if (this.complete) {
            filtered.add(new Change(Constants.EventType.VALUE, snapshotNode));
        }
        return filtered;
    }
}
