/*
 * Query is an immutable handle on one location of one Repo plus the narrowing held in params.
 * limit, startAt and endAt each build a new Query over the same repo and path. Adding or removing
 * a listener wraps it in a value or child container and hands the query and container to the Repo.
 */
package com.firebase.client;

import com.firebase.client.core.ChildListenerContainer;
import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;
import com.firebase.client.core.ValueListenerContainer;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.snapshot.NodePriority;

/**
 * A location, possibly narrowed by limit, startAt and endAt, that listeners can be added to.
 */
public class Query {
    protected final Repo repo;
    protected final Path path;
    /**
     * Narrowing of this query; a plain Firebase reference starts with new default params.
     */
    private final QueryParams params;

    Query(Repo repo, Path path, QueryParams params) {
        this.repo = repo;
        this.path = path;
        this.params = params;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        this.repo.addEventCallback(this, new ValueListenerContainer(listener));
        // The listener is returned as given, so a caller can keep it for removeEventListener.
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        this.repo.addEventCallback(this, new ChildListenerContainer(listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        this.repo.removeEventCallback(this, new ValueListenerContainer(listener));
    }

    public void removeEventListener(ChildEventListener listener) {
        this.repo.removeEventCallback(this, new ChildListenerContainer(listener));
    }

    /**
     * At most limit children: the first ones after a start, otherwise the last ones.
     */
    public Query limit(int limit) {
        return new Query(this.repo, this.path, this.params.limit(limit));
    }

    public Query startAt(Object priority) {
        return this.startAt(priority, null);
    }

    public Query startAt(Object priority, String name) {
        // The priority is wrapped in a NodePriority, and the result of params.startAt goes into a
        // new Query; this query keeps its own final params field.
        return new Query(this.repo, this.path, this.params.startAt(new NodePriority(priority), name));
    }

    public Query endAt(Object priority) {
        return this.endAt(priority, null);
    }

    public Query endAt(Object priority, String name) {
        return new Query(this.repo, this.path, this.params.endAt(new NodePriority(priority), name));
    }

    public Repo getRepo() {
        return this.repo;
    }

    public Path getPath() {
        return this.path;
    }

    public QueryParams getParams() {
        return this.params;
    }
}
