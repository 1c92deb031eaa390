/*
 * Talks to the data server over one TCP socket, opened on the first request, writing each request
 * as one JSON line with a fresh id and keeping its completion listener and path under that id. A
 * reader thread parses each incoming line and posts it to the Context's event thread. There, data
 * messages go to Repo.onDataUpdate, and every other message completes the listener stored for its
 * id. put reaches send from Repo on the event thread, and completions run there too.
 */
package com.firebase.client.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.core.view.QueryMap;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.snapshot.NodeUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The TCP connection to the data server, one JSON object a line. Requests are listen, unlisten
 * and put, each with an id; the server answers listen and put with status "ok" or "refused", and
 * sends {"action": "data", "path": ..., "data": ...} for the data at a listened path. What comes
 * in is handled on the Context's event thread.
 */
public class PersistentConnection {
    private final String host;
    private final int port;
    private final Context ctx;
    private final Repo repo;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Completion listeners by request id, only for requests that gave one, with the request's path
     * kept under the same id in listenerPaths; both entries go when the id is answered.
     */
    private final Map<Long, Firebase.CompletionListener> listeners = new HashMap<Long, Firebase.CompletionListener>();
    private final Map<Long, String> listenerPaths = new HashMap<Long, String>();
    /**
     * Ids start at 0 and rise by one per request, listen, unlisten and put alike.
     */
    private long nextRequestId;
    /**
     * Null until the first send connects; after that every request goes through this writer.
     */
    private Writer out;

    PersistentConnection(String host, int port, Context ctx, Repo repo) {
        this.host = host;
        this.port = port;
        this.ctx = ctx;
        this.repo = repo;
    }

    public void listen(QueryMap queryMap, Firebase.CompletionListener onComplete) {
        this.send("listen", queryMap.getPath().toString(), queryKey(queryMap.getParamsSet()), null, onComplete);
    }

    public void unlisten(String path, Set<QueryParams> params) {
        this.send("unlisten", path, queryKey(params), null, null);
    }

    void put(String path, Object data, Firebase.CompletionListener onComplete) {
        this.send("put", path, null, data, onComplete);
    }

    /**
     * Names a set of params the same way each time, so that an unlisten matches its listen.
     */
    private static String queryKey(Set<QueryParams> params) {
        List<String> keys = new ArrayList<String>();
        for (QueryParams param : params) {
            keys.add(param.toString());
        }
        // Sorted so the key does not depend on the set's iteration order: params that print as b
        // and a give a;b either way.
        Collections.sort(keys);
        return String.join(";", keys);
    }

    private void send(String action, String path, String query, Object data, Firebase.CompletionListener onComplete) {
        long id = this.nextRequestId++;
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("id", id);
        request.put("action", action);
        request.put("path", path);
        request.put("query", query);
        request.put("data", data);
        // Stored before writing, so an answer, or the error posted when the write fails, finds the
        // listener.
        if (onComplete != null) {
            this.listeners.put(id, onComplete);
            this.listenerPaths.put(id, path);
        }
        try {
            // If connecting throws, out stays null and the next send tries to connect again.
            if (this.out == null) {
                this.connect();
            }
            this.out.write(this.mapper.writeValueAsString(request) + "\n");
            this.out.flush();
        } catch (final IOException e) {
            // Answered later on the event thread, as a server's answer is, once the caller is done.
            this.ctx.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    complete(id, new FirebaseError("Could not reach the server: " + e.getMessage()));
                }
            });
        }
    }

    private void connect() throws IOException {
        final Socket socket = new Socket(this.host, this.port);
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Parsing on the reader thread and posting keeps messages in arrival order
                        // on the event thread; a line that is not a JSON object makes Jackson
                        // throw an IOException, which ends the loop.
                        final Map<?, ?> message = mapper.readValue(line, Map.class);
                        ctx.runOnEventThread(new Runnable() {
                            @Override
                            public void run() {
                                onMessage(message);
                            }
                        });
                    }
                } catch (IOException e) {
                    // The server closed the connection; nothing more will arrive.
                }
            }
        }, "FirebaseConnection");
        // A daemon thread does not keep the JVM alive once the other threads are done.
        reader.setDaemon(true);
        reader.start();
    }

    private void onMessage(Map<?, ?> message) {
        if ("data".equals(message.get("action"))) {
            this.repo.onDataUpdate(new Path((String) message.get("path")), NodeUtilities.nodeFromValue(message.get("data")));
        } else {
            // Jackson may read the id as Integer or Long, so it goes through Number.
            long id = ((Number) message.get("id")).longValue();
            // Any status but ok becomes an error whose message is the error field, or null when
            // the server sent none.
            this.complete(id, "ok".equals(message.get("status")) ? null : new FirebaseError((String) message.get("error")));
        }
    }

    private void complete(long id, FirebaseError error) {
        // Both entries are removed, so each id completes at most once; an id with no listener,
        // such as an unlisten, does nothing.
        Firebase.CompletionListener listener = this.listeners.remove(id);
        String path = this.listenerPaths.remove(id);
        if (listener != null) {
            // The reference is rebuilt from the stored path, so for a put to /chat/ada its name is
            // ada.
            listener.onComplete(error, new Firebase(this.repo, new Path(path)));
        }
    }
}
