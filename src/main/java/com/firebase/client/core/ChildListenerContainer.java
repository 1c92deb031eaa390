/*
 * Wraps a ChildEventListener so it receives child-level events. respondsTo accepts every type
 * except VALUE, and createEvent turns a view Change into EventData whose snapshot refers to the
 * changed child's location under the query. getEventRunner returns a Runnable that passes that
 * EventData to the listener callback chosen by its event type, and cancellation is delivered
 * through a separate Runnable that calls onCancelled.
 */
package com.firebase.client.core;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public class ChildListenerContainer extends ListenerContainer {

    private final ChildEventListener eventListener;

    public ChildListenerContainer(ChildEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public boolean respondsTo(Constants.EventType eventType) {
        // Accepts every type except VALUE. The runner below handles only the four child types, and
        // any other accepted type reaches no callback.
        return eventType != Constants.EventType.VALUE;
    }

    @Override
    public boolean equals(ListenerContainer other) {
        // Equal only when both are child containers wrapping equal listeners, so a value container
        // around the same object never matches.
        return (other instanceof ChildListenerContainer) &&
                ((ChildListenerContainer) other).eventListener.equals(this.eventListener);
    }

    @Override
    public EventData createEvent(Change change, Query query) {
        // The reference is the query path extended by the changed child's name: a query at /users
        // with child ann gives /users/ann.
        Firebase ref = new Firebase(query.getRepo(), query.getPath().child(change.getChildName().asString()));
        EventData eventData = new EventData(change.getEventType(), this);
        DataSnapshot snapshot = new DataSnapshot(ref, change.getSnapshotNode());
        eventData.setSnapshot(snapshot);
        // A missing previous name stays null rather than being converted to a string.
        eventData.setPrevName((change.getPrevName() != null) ? change.getPrevName().asString() : null);
        return eventData;
    }

    @Override
    public Runnable getEventRunner(final EventData eventData) {
        return new Runnable() {
            @Override
            public void run() {
                switch (eventData.getEventType()) {
                    case CHILD_ADDED:
                        eventListener.onChildAdded(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_CHANGED:
                        eventListener.onChildChanged(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_MOVED:
                        eventListener.onChildMoved(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_REMOVED:
                        // Removal is the only callback given no previous-name argument.
                        eventListener.onChildRemoved(eventData.getSnapshot());
                        break;
                }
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
        return "Child Event Listener";
    }
}
