/*
 * Holds one event bound to a single listener. The event type and listener are fixed when it is
 * built, while the snapshot and previous child name are filled in afterwards through setters, so
 * both read as null until they are set.
 */
package com.firebase.client.core.view;

import com.firebase.client.DataSnapshot;
import com.firebase.client.core.Constants;
import com.firebase.client.core.ListenerContainer;

/**
 * An event made for one listener, ready for the listener container's event runner.
 */
public class EventData {
    private final Constants.EventType eventType;
    private final ListenerContainer listener;
    private DataSnapshot snapshot;
    /**
     * Stays null for an event with no preceding child.
     */
    private String prevName;

    public EventData(Constants.EventType eventType, ListenerContainer listener) {
        this.eventType = eventType;
        this.listener = listener;
    }

    public void setSnapshot(DataSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public void setPrevName(String prevName) {
        this.prevName = prevName;
    }

    public Constants.EventType getEventType() {
        return this.eventType;
    }

    public DataSnapshot getSnapshot() {
        return this.snapshot;
    }

    public String getPrevName() {
        return this.prevName;
    }
}
