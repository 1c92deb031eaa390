/*
 * Stand-in for the realtime data server, for the tests and the example (own code, not the real
 * server). It speaks PersistentConnection's protocol over TCP, one JSON object a line: it holds
 * one tree of data with priorities, answers a listen with the data at its path and then "ok",
 * stores a put, sends every listen at, above or below the put's path its new data and then
 * answers "ok", and refuses listens and puts at or below the paths it was started
 * with as locked.
 *
 * Run: java -cp <classes and jackson-databind> stubs.DataServer PORT [LOCKED_PATH...]
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataServer implements Closeable {
    private final ServerSocket serverSocket;
    private final List<String> lockedPaths;
    private final List<Client> clients = new ArrayList<Client>();
    private final ObjectMapper mapper = new ObjectMapper();
    private Object root;

    /**
     * Port 0 takes a free port on the loopback address.
     */
    public DataServer(int port, String... lockedPaths) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.lockedPaths = Arrays.asList(lockedPaths);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Client client = new Client(serverSocket.accept());
                        synchronized (DataServer.this) {
                            clients.add(client);
                        }
                        client.start();
                    }
                } catch (IOException e) {
                    // Closed.
                }
            }
        }, "DataServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    public synchronized void close() throws IOException {
        this.serverSocket.close();
        for (Client client : this.clients) {
            client.socket.close();
        }
    }

    /**
     * True when the path is the other one or lies below it.
     */
    private static boolean isAtOrBelow(String path, String other) {
        return other.equals("/") || path.equals(other) || path.startsWith(other + "/");
    }

    private static List<String> names(String path) {
        List<String> names = new ArrayList<String>();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * A map holding ".value" is a leaf with a priority; it has no children.
     */
    private static boolean hasChildren(Object node) {
        return (node instanceof Map) && !((Map<?, ?>) node).containsKey(".value");
    }

    private Object get(String path) {
        Object node = this.root;
        for (String name : names(path)) {
            node = hasChildren(node) ? ((Map<?, ?>) node).get(name) : null;
        }
        return node;
    }

    private static Object set(Object node, List<String> names, Object value) {
        if (names.isEmpty()) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (hasChildren(node)) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = set(map.get(names.get(0)), names.subList(1, names.size()), value);
        if (child == null) {
            map.remove(names.get(0));
        } else {
            map.put(names.get(0), child);
        }
        // A map left with no children, maybe only a priority, is no data at all.
        for (String key : map.keySet()) {
            if (!key.startsWith(".")) {
                return map;
            }
        }
        return null;
    }

    private boolean isLocked(String path) {
        for (String locked : this.lockedPaths) {
            if (isAtOrBelow(path, locked)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void handle(Client client, Map<String, Object> request) throws IOException {
        String action = (String) request.get("action");
        String path = (String) request.get("path");
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("id", request.get("id"));
        if (this.isLocked(path) && !action.equals("unlisten")) {
            reply.put("status", "refused");
            reply.put("error", "permission_denied: " + path + " is locked");
        } else if (action.equals("listen")) {
            client.listens.add(Arrays.asList(path, (String) request.get("query")));
            client.sendData(path, this.get(path));
            reply.put("status", "ok");
        } else if (action.equals("unlisten")) {
            client.listens.remove(Arrays.asList(path, (String) request.get("query")));
            return;
        } else if (action.equals("put")) {
            this.root = set(this.root, names(path), request.get("data"));
            for (Client other : this.clients) {
                for (String listened : other.listenedPathsNear(path)) {
                    other.sendData(listened, this.get(listened));
                }
            }
            reply.put("status", "ok");
        } else {
            reply.put("status", "refused");
            reply.put("error", "unknown action " + action);
        }
        client.send(reply);
    }

    private class Client extends Thread {
        private final Socket socket;
        private final Writer out;
        private final List<List<String>> listens = new ArrayList<List<String>>();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            this.setDaemon(true);
        }

        /**
         * The listened paths at, above or below the given one, each once.
         */
        Set<String> listenedPathsNear(String path) {
            Set<String> near = new LinkedHashSet<String>();
            for (List<String> listen : this.listens) {
                if (isAtOrBelow(path, listen.get(0)) || isAtOrBelow(listen.get(0), path)) {
                    near.add(listen.get(0));
                }
            }
            return near;
        }

        void sendData(String path, Object data) throws IOException {
            Map<String, Object> message = new LinkedHashMap<String, Object>();
            message.put("action", "data");
            message.put("path", path);
            message.put("data", data);
            this.send(message);
        }

        void send(Map<String, Object> message) throws IOException {
            this.out.write(mapper.writeValueAsString(message) + "\n");
            this.out.flush();
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    handle(this, mapper.readValue(line, Map.class));
                }
            } catch (IOException e) {
                // The client went away.
            }
            synchronized (DataServer.this) {
                clients.remove(this);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        DataServer server = new DataServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Data server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
