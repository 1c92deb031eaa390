/*
 * Lists the five kinds of event a listener can be told about.
 */
package com.firebase.client.core;

public class Constants {

    public enum EventType {
        CHILD_ADDED,
        CHILD_REMOVED,
        CHILD_CHANGED,
        CHILD_MOVED,
        VALUE
    }
}
