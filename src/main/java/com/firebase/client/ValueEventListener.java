package com.firebase.client;

/**
 * Receives the whole data at a location or query, once the server has answered and on each change.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    /**
     * Called instead of data when the server refuses the listen.
     */
    void onCancelled(FirebaseError error);
}
