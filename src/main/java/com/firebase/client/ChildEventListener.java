package com.firebase.client;

/**
 * Receives the child events at a location or query. previousChildName is the name of the child
 * just before this one, or null when it is first.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /**
     * Here previousChildName is the child it now follows, or null when it moved to first.
     */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    /**
     * Called when the server refuses the listen.
     */
    void onCancelled(FirebaseError error);
}
