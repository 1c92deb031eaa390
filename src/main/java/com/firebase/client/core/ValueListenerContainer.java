/*
 * Wraps a ValueEventListener so it receives whole-value events at the query location. It accepts
 * only VALUE and builds EventData whose snapshot refers to the query's own path. It returns
 * Runnables that call onDataChange with that snapshot or onCancelled with the error.
 */
package com.firebase.client.core;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public class ValueListenerContainer extends ListenerContainer {

    private final ValueEventListener eventListener;

    public ValueListenerContainer(ValueEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public boolean respondsTo(Constants.EventType eventType) {
        // Accepts exactly the one type that the child container rejects.
        return (eventType == Constants.EventType.VALUE);
    }

    @Override
    public boolean equals(ListenerContainer other) {
        // Equal only to another value container whose wrapped listener is equal.
        return (other instanceof ValueListenerContainer) &&
                ((ValueListenerContainer) other).eventListener.equals(this.eventListener);
    }

    @Override
    public EventData createEvent(Change change, Query query) {
        // Unlike the child container, the reference is the query path itself rather than a child
        // of it.
        Firebase ref = new Firebase(query.getRepo(), query.getPath());
        // The type is fixed to VALUE whatever the change's own type, and no previous name is set.
        EventData eventData = new EventData(Constants.EventType.VALUE, this);
        DataSnapshot dataSnapshot = new DataSnapshot(ref, change.getSnapshotNode());
        eventData.setSnapshot(dataSnapshot);
        return eventData;
    }

    @Override
    public Runnable getEventRunner(final EventData eventData) {
        return new Runnable() {
            @Override
            public void run() {
                eventListener.onDataChange(eventData.getSnapshot());
            }
        };
    }

    @Override
    public Runnable getCancelEventRunner(final FirebaseError error) {
        return new Runnable() {
            @Override
            public void run() {
                eventListener.onCancelled(error);
            }
        };
    }

    @Override
    public String toString() {
        return "Value Event Listener";
    }
}
