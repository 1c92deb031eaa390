/*
 * Groups the views registered at one path by their QueryParams, so equal params share a single
 * view. The default view is found by looking up a fresh, empty QueryParams, which works because
 * QueryParams compares by value. Whether the location is being listened to is tracked only by
 * holding a StopListener: activate stores one, and deactivate or removeStopListener takes it out,
 * which leaves the map inactive.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Path;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The views at one path, one per distinct QueryParams, and the listen that serves them while it
 * is active.
 */
public class QueryMap {
    private final Path path;
    /**
     * Keyed by the value equality of QueryParams; set replaces any view already stored for equal
     * params.
     */
    private final Map<QueryParams, View> views = new HashMap<QueryParams, View>();
    private StopListener stopListener;

    public QueryMap(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return this.path;
    }

    public boolean contains(QueryParams params) {
        return this.views.containsKey(params);
    }

    public View getView(QueryParams params) {
        return this.views.get(params);
    }

    public void set(QueryParams params, View view) {
        this.views.put(params, view);
    }

    public Collection<View> getViews() {
        return this.views.values();
    }

    /**
     * Removing params through this set's iterator removes their view.
     */
    public Set<QueryParams> getParamsSet() {
        return this.views.keySet();
    }

    /**
     * A new QueryParams has every limit unset, so it equals the key of the unlimited view.
     */
    public View getDefaultView() {
        return this.views.get(new QueryParams());
    }

    public boolean hasDefaultQuery() {
        return this.views.containsKey(new QueryParams());
    }

    public boolean hasActiveDefaultQuery() {
        return this.hasDefaultQuery() && this.isActive();
    }

    public boolean isEmpty() {
        return this.views.isEmpty();
    }

    public void activate(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    /**
     * Stops the listen, which a listen above now covers.
     */
    public void deactivate() {
        StopListener listener = this.removeStopListener();
        if (listener != null) {
            listener.stopListening();
        }
    }

    public boolean isActive() {
        return this.stopListener != null;
    }

    /**
     * Returns the stored listener and clears it, so a repeated deactivate finds null and does
     * nothing.
     */
    public StopListener removeStopListener() {
        StopListener listener = this.stopListener;
        this.stopListener = null;
        return listener;
    }

    public void markComplete() {
        for (View view : this.views.values()) {
            view.markComplete();
        }
    }

    public String toString() {
        return "QueryMap(" + this.path + ", " + this.views.keySet() + ")";
    }

    public interface StopListener {
        void stopListening();
    }
}
