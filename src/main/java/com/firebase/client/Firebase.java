package com.firebase.client;

import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.snapshot.NodeUtilities;

import java.net.URI;

/**
 * A reference to one location on a data server, such as "http://127.0.0.1:5000/users/ada": the
 * URL's host and port name the server, its path the location.
 */
public class Firebase extends Query {

    public Firebase(String url) {
        this(Repo.forServer(URI.create(url).getHost(), URI.create(url).getPort()), new Path(URI.create(url).getPath()));
    }

    public Firebase(Repo repo, Path path) {
        super(repo, path, new QueryParams());
    }

    /**
     * Values are maps, strings, numbers, booleans or null (which removes the data).
     */
    public void setValue(Object value) {
        // With no listener, nothing reports whether the server refused the write.
        this.setValue(value, null, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        this.setValue(value, null, listener);
    }

    public void setValue(Object value, Object priority) {
        this.setValue(value, priority, null);
    }

    /**
     * The local listeners see the value at once; the listener learns whether the server took it.
     */
    public void setValue(Object value, Object priority, CompletionListener listener) {
        this.repo.setValue(this.path, NodeUtilities.nodeFromValue(value, priority), listener);
    }

    /**
     * Null for a reference to the root.
     */
    public String getName() {
        return this.path.getBack();
    }

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }
}
