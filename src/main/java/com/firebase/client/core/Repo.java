package com.firebase.client.core;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One data server's local state: the data, the views on it and the connection to the server. All
 * of its work runs on its Context's event thread.
 */
public class Repo {
    /**
     * Guarded by forServer's class lock. Entries are never removed, so each Repo lives as long as
     * the class does.
     */
    private static final Map<String, Repo> repos = new HashMap<String, Repo>();

    private final Context ctx;
    private final FirebaseData data;
    private final PersistentConnection connection;
    private final ViewManager viewManager;

    private Repo(String host, int port) {
        this.ctx = new Context();
        this.data = new FirebaseData();
        this.connection = new PersistentConnection(host, port, this.ctx, this);
        this.viewManager = new ViewManager(this.connection, this.data.getMergedData(), this.ctx);
    }

    /**
     * All references to the same host and port share one Repo.
     */
    public static synchronized Repo forServer(String host, int port) {
        // A URL without a port gives port -1 here, which is a separate key from an explicit port.
        String key = host + ":" + port;
        Repo repo = repos.get(key);
        if (repo == null) {
            repo = new Repo(host, port);
            repos.put(key, repo);
        }
        return repo;
    }

    public void addEventCallback(final Query query, final ListenerContainer listener) {
        // Posted, so the listener is not yet registered when this returns.
        this.ctx.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                viewManager.addEventCallback(query, listener);
            }
        });
    }

    /**
     * Data that no listener needs any more is forgotten without raising events.
     */
    public void removeEventCallback(final Query query, final ListenerContainer listener) {
        this.ctx.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                List<Path> listenedPaths = viewManager.removeEventCallback(query, listener);
                if (listenedPaths != null) {
                    data.forget(query.getPath(), listenedPaths);
                    // The views take the new root as their old data, so the forgotten data raises
                    // no events later.
                    viewManager.updateOldData(data.getMergedData().getRootNode());
                }
            }
        });
    }

    /**
     * The write shows locally at once; once the server answers, server data shows again where
     * no other write is pending, and the listener learns the answer.
     */
    public void setValue(final Path path, final Node node, final Firebase.CompletionListener listener) {
        this.ctx.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // The set ids are kept so the write can be marked complete when the server
                // answers.
                final List<PathAndId> setIds = data.set(Collections.singletonList(new NodeAndPath(node, path)));
                // Raised before the put, so local listeners see the write before the server has
                // answered.
                viewManager.raiseEventsForChange(path, Collections.<Path>emptyList());
                connection.put(path.toString(), NodeUtilities.valueFromNode(node, true), new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(final FirebaseError error, final Firebase ref) {
                        // Runs on the event thread, as every answer does, whether the server
                        // accepted or refused.
                        data.setCompleted(setIds);
                        // Events are raised again only if merging changed the data.
                        if (data.mergeServerAndPendingData(path)) {
                            viewManager.raiseEventsForChange(path, Collections.<Path>emptyList());
                        }
                        if (listener != null) {
                            // Posted, so that it runs after the events just raised.
                            ctx.runOnEventThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onComplete(error, ref);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Data the server sent for a path, kept as far as the listeners need it.
     */
    void onDataUpdate(Path path, Node node) {
        boolean changed = false;
        // pruneUpdate keeps only the parts the listeners need.
        for (NodeAndPath update : this.viewManager.pruneUpdate(path, node, this.data.getMergedData())) {
            // Uses |= rather than ||, so every update is applied even after an earlier one changed
            // the data.
            changed |= this.data.updateServerData(update.getPath(), update.getNode());
        }
        if (changed) {
            this.viewManager.raiseEventsForChange(path, Collections.<Path>emptyList());
        }
    }
}
