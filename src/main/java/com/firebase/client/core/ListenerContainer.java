/*
 * Contract for listener wrappers: which event types they accept, equality by wrapped listener,
 * turning a view Change into EventData, and Runnables that deliver data or cancellation to the
 * listener.
 */
package com.firebase.client.core;

import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public abstract class ListenerContainer {

    public abstract boolean respondsTo(Constants.EventType eventType);

    public abstract boolean equals(ListenerContainer other);

    public abstract EventData createEvent(Change change, Query query);

    public abstract Runnable getEventRunner(EventData eventData);

    public abstract Runnable getCancelEventRunner(FirebaseError error);
}
