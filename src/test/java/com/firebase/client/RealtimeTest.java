/*
 * Drives the realtime client end to end. Each test starts a DataServer on a free loopback port,
 * writes through Firebase references on one host name and reads through the other. A Recorder
 * queue turns every callback into a short string. write blocks until the server answers, so later
 * steps see the stored data. Recorder.next and none let tests assert the exact order of events,
 * and that nothing more arrived. The paths the server is started with produce refusals to test.
 */
package com.firebase.client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.DataServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The realtime client's jobs, through Firebase references made from URLs, against the data server
 * stand-in. "127.0.0.1" and "localhost" name the same server, so they act as two apps.
 */
public class RealtimeTest {
    private DataServer server;
    private String app;
    private String otherApp;

    @Before
    public void startServer() throws Exception {
        // Listens and puts at or below the two trailing paths are refused with "permission_denied:
        // <path> is locked", the text the cancellation tests compare.
        server = new DataServer(0, "/locked", "/doc/locked");
        // Both URLs reach the same server and differ only in host, so each acts as its own app. A
        // write through one reaches the other's listeners only through the server.
        app = "http://127.0.0.1:" + server.getPort();
        otherApp = "http://localhost:" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        // Closing the server also closes every client socket it accepted, so connections from one
        // test end with it.
        server.close();
    }

    /** Writes down every event it gets, in order. */
    static class Recorder implements ValueEventListener, ChildEventListener, Firebase.CompletionListener {
        /**
         * Filled from callback threads and drained by the test thread; the blocking queue lets
         * next wait for an event instead of spinning.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public void onDataChange(DataSnapshot snapshot) {
            events.add("value " + snapshot.getValue());
        }

        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            events.add("added " + snapshot.getName() + "=" + snapshot.getValue() + " after " + previousChildName);
        }

        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            events.add("changed " + snapshot.getName() + "=" + snapshot.getValue() + " after " + previousChildName);
        }

        public void onChildRemoved(DataSnapshot snapshot) {
            events.add("removed " + snapshot.getName());
        }

        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            events.add("moved " + snapshot.getName() + " after " + previousChildName);
        }

        public void onCancelled(FirebaseError error) {
            events.add("cancelled " + error.getMessage());
        }

        public void onComplete(FirebaseError error, Firebase ref) {
            events.add("done " + ref.getName() + (error == null ? "" : " " + error.getMessage()));
        }

        /**
         * Waits up to five seconds and returns "nothing" rather than null, so a missing event
         * fails assertEquals with a readable value.
         */
        String next() throws InterruptedException {
            String event = events.poll(5, TimeUnit.SECONDS);
            return event == null ? "nothing" : event;
        }

        /**
         * Returns null unless an event arrives within 300 ms; tests pair it with assertNull to
         * show that no extra event followed the expected ones.
         */
        String none() throws InterruptedException {
            return events.poll(300, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Uses a fresh Recorder as the completion listener and waits for its answer. The server sends
     * new data to every nearby listen before replying ok, so when this returns the other app's
     * listeners have already been sent their data.
     */
    private void write(String url, Object value, Object priority) throws InterruptedException {
        Recorder done = new Recorder();
        new Firebase(url).setValue(value, priority, done);
        // A refused write would append its error and fail here, so this helper suits only unlocked
        // paths.
        assertEquals("done " + new Firebase(url).getName(), done.next());
    }

    @Test
    public void valueListenerGetsServerDataOnceListenIsAnsweredAndOnEachChange() throws Exception {
        write(app + "/rooms/a", "hello", null);
        Recorder reader = new Recorder();
        new Firebase(otherApp + "/rooms").addValueEventListener(reader);
        // The first value arrives once the listen is answered with server data.
        assertEquals("value {a=hello}", reader.next());
        write(app + "/rooms/b", 5, null);
        assertEquals("value {a=hello, b=5}", reader.next());
        assertNull(reader.none());
        Recorder late = new Recorder();
        new Firebase(otherApp + "/rooms").addValueEventListener(late);
        // A second listener on a path that is already listened to still gets the current value as
        // its first event.
        assertEquals("value {a=hello, b=5}", late.next());
    }

    @Test
    public void childListenerSeesChildrenInPriorityThenNameOrder() throws Exception {
        write(app + "/list/10", "ten", null);
        write(app + "/list/9", "nine", null);
        write(app + "/list/x", "ex", 1);
        Recorder reader = new Recorder();
        new Firebase(otherApp + "/list").addChildEventListener(reader);
        // Children without priority come first, with integer names in numeric order (9 before 10).
        // x, with priority 1, comes last. The first child's predecessor is null.
        assertEquals("added 9=nine after null", reader.next());
        assertEquals("added 10=ten after 9", reader.next());
        assertEquals("added x=ex after 10", reader.next());
        write(app + "/list/9", "nine", 2);
        // Priority 2 puts 9 after x, its new predecessor.
        assertEquals("moved 9 after x", reader.next());
        write(app + "/list/10", "TEN", null);
        // 10 is still first, so its predecessor is null.
        assertEquals("changed 10=TEN after null", reader.next());
        write(app + "/list/x", null, null);
        assertEquals("removed x", reader.next());
        write(app + "/list/9", "NINE", 3);
        // With x gone, priority 3 leaves 9 after 10 as before, yet the priority change is still
        // reported as a move, followed by the value change.
        assertEquals("moved 9 after 10", reader.next());
        assertEquals("changed 9=NINE after 10", reader.next());
        assertNull(reader.none());
    }

    @Test
    public void limitQueryRefillsWindowWhenChildLeaves() throws Exception {
        for (String name : new String[]{"a", "b", "c"}) {
            write(app + "/scores/" + name, name.toUpperCase(), null);
        }
        Recorder reader = new Recorder();
        new Firebase(otherApp + "/scores").limit(2).addChildEventListener(reader);
        // limit(2) keeps the last two children, b and c; b is first in the window, so its
        // predecessor is null.
        assertEquals("added b=B after null", reader.next());
        assertEquals("added c=C after b", reader.next());
        write(app + "/scores/c", null, null);
        assertEquals("removed c", reader.next());
        // When c leaves, the window takes in a, which becomes its first child.
        assertEquals("added a=A after null", reader.next());
    }

    @Test
    public void startAtAndEndAtNarrowByPriority() throws Exception {
        write(app + "/p/a", "A", 1);
        write(app + "/p/b", "B", 2);
        write(app + "/p/c", "C", 3);
        Recorder reader = new Recorder();
        // Only b has priority 2, so a window bounded at 2 on both ends holds just b.
        new Firebase(otherApp + "/p").startAt(2).endAt(2).addValueEventListener(reader);
        assertEquals("value {b=B}", reader.next());
        // With startAt and limit together, the window counts from its start, giving b rather than
        // the last child c.
        new Firebase(otherApp + "/p").startAt(2).limit(1).addValueEventListener(reader);
        assertEquals("value {b=B}", reader.next());
        // The window starts at priority 2 and name c; b sorts before that point and c, with
        // priority 3, after it.
        new Firebase(otherApp + "/p").startAt(2, "c").addValueEventListener(reader);
        assertEquals("value {c=C}", reader.next());
    }

    @Test
    public void refusedListenCancelsAndRemovesEveryListenerThere() throws Exception {
        Recorder values = new Recorder();
        Recorder children = new Recorder();
        new Firebase(app + "/locked").addValueEventListener(values);
        new Firebase(app + "/locked").addChildEventListener(children);
        // One refusal cancels both listeners at the path.
        assertEquals("cancelled permission_denied: /locked is locked", values.next());
        assertEquals("cancelled permission_denied: /locked is locked", children.next());
        Recorder again = new Recorder();
        new Firebase(app + "/locked").addValueEventListener(again);
        // A listener added after the refusal is cancelled too.
        assertEquals("cancelled permission_denied: /locked is locked", again.next());
        // values gets no second cancellation, which shows the first refusal removed it.
        assertNull(values.none());
    }

    @Test
    public void localWriteShowsAtOnceAndARefusedOneShowsServerDataAgain() throws Exception {
        write(otherApp + "/doc/title", "first", null);
        Recorder app1 = new Recorder();
        new Firebase(app + "/doc").addValueEventListener(app1);
        assertEquals("value {title=first}", app1.next());
        // With app1 as completion listener, the local value is shown before the server's ok.
        new Firebase(app + "/doc/title").setValue("draft", app1);
        assertEquals("value {title=draft}", app1.next());
        assertEquals("done title", app1.next());
        new Firebase(app + "/doc/locked").setValue("no", app1);
        // The write to the locked path shows locally first. The refusal then rolls the view back
        // to server data, and only after that is the completion called with the error.
        assertEquals("value {locked=no, title=draft}", app1.next());
        assertEquals("value {title=draft}", app1.next());
        assertEquals("done locked permission_denied: /doc/locked is locked", app1.next());
        assertNull(app1.none());
    }

    @Test
    public void removingListenersForgetsDataAndListensAgainBelow() throws Exception {
        write(otherApp + "/topic/a", "old", null);
        Recorder below = new Recorder();
        Recorder above = new Recorder();
        new Firebase(app + "/topic/a").addValueEventListener(below);
        assertEquals("value old", below.next());
        new Firebase(app + "/topic").addChildEventListener(above);
        assertEquals("added a=old after null", above.next());
        // Dropping the only listener at /topic means /topic/a must again be listened to by itself
        // to keep below current.
        new Firebase(app + "/topic").removeEventListener((ChildEventListener) above);
        // A write's answer comes after the server has taken the listen changes sent before it.
        write(app + "/elsewhere", true, null);
        write(otherApp + "/topic/a", "new", null);
        // below still gets the new value, so its own listen is in place.
        assertEquals("value new", below.next());

        new Firebase(app + "/topic/a").removeEventListener((ValueEventListener) below);
        write(otherApp + "/topic/a", "newer", null);
        new Firebase(app + "/topic").addChildEventListener(above);
        // After all listeners were removed, above's first event carries "newer", not the "new" the
        // client held before.
        assertEquals("added a=newer after null", above.next());
        // The removed value listener hears nothing more.
        assertNull(below.none());
    }

    @Test
    public void removingAPlainListenerLeavesTheSameListenerOnAQuery() throws Exception {
        write(otherApp + "/q", Map.of("k1", 1, "k2", 2, "k3", 3), null);
        Recorder x = new Recorder();
        new Firebase(app + "/q").limit(1).addValueEventListener(x);
        // limit(1) keeps the last child by name, k3.
        assertEquals("value {k3=3}", x.next());
        new Firebase(app + "/q").addValueEventListener(x);
        assertEquals("value {k1=1, k2=2, k3=3}", x.next());
        // Removing x from the plain reference drops only the plain registration; the limit(1)
        // registration of the same object stays.
        new Firebase(app + "/q").removeEventListener((ValueEventListener) x);
        write(otherApp + "/q/k0", 0, null);
        write(otherApp + "/q/k9", 9, null);
        // k0 sorts first and leaves the window unchanged, so it raises no event. k9 becomes the
        // last child, and its window is the only value x gets.
        assertEquals("value {k9=9}", x.next());
        assertNull(x.none());
    }

    @Test
    public void dataBelowAQueryIsPrunedOnlyWhereTheQueryAboveNoLongerShowsIt() throws Exception {
        write(otherApp + "/a", Map.of("b", Map.of("x", 1, "y", 2), "c", 3), null);
        Recorder top = new Recorder();
        new Firebase(app + "/a").limit(2).addValueEventListener(top);
        // limit(2) over two children shows both, including b's whole subtree.
        assertEquals("value {b={x=1, y=2}, c=3}", top.next());
        Recorder inner = new Recorder();
        new Firebase(app + "/a/b").limit(1).addValueEventListener(inner);
        assertEquals("value {y=2}", inner.next());
        write(otherApp + "/a/c", 4, null);
        // Writing c keeps b in the top window, so b's data stays and top sees the new c.
        assertEquals("value {b={x=1, y=2}, c=4}", top.next());

        write(otherApp + "/p/b", "v", 10);
        write(otherApp + "/p/c", "w", 7);
        Recorder at = new Recorder();
        new Firebase(app + "/p/b").addValueEventListener(at);
        assertEquals("value v", at.next());
        Recorder window = new Recorder();
        new Firebase(app + "/p").startAt(5).addValueEventListener(window);
        // Value maps list children in priority order: c (7) before b (10), both at or above 5.
        assertEquals("value {c=w, b=v}", window.next());
        // Priority 1 takes b out of the startAt(5) window, but at still listens at /p/b itself, so
        // its data must not be dropped.
        write(otherApp + "/p/b", "v", 1);
        write(otherApp + "/p/b", "u", 1);
        List<String> seen = new ArrayList<String>();
        String event = "";
        // Other events, such as repeats of v, may come first. The loop reads until u arrives or a
        // wait times out, then checks that at never saw null.
        while (!event.equals("value u") && !event.equals("nothing")) {
            event = at.next();
            seen.add(event);
        }
        assertTrue(seen.toString(), seen.contains("value u") && !seen.contains("value null"));
    }

    @Test
    public void emptiedWindowRefillsOnlyWithinItsBounds() throws Exception {
        write(app + "/s/x", "X", 1);
        write(app + "/s/a", "A", 2);
        write(app + "/s/b", "B", 3);
        write(app + "/s/z", "Z", 5);
        new Firebase(app + "/s").addValueEventListener(new Recorder());
        Recorder start = new Recorder();
        // start takes the first child from priority 2, which is a; the same Recorder gets both the
        // child and the value events, in order.
        new Firebase(app + "/s").startAt(2).limit(1).addChildEventListener(start);
        new Firebase(app + "/s").startAt(2).limit(1).addValueEventListener(start);
        Recorder end = new Recorder();
        // end takes the last child at or below priority 3, which is b.
        new Firebase(app + "/s").endAt(3).limit(1).addValueEventListener(end);
        assertEquals("added a=A after null", start.next());
        assertEquals("value {a=A}", start.next());
        assertEquals("value {b=B}", end.next());
        write(otherApp + "/s/a", null, null);
        assertEquals("removed a", start.next());
        // With a gone, b is the first child from priority 2; x, with priority 1, stays out.
        assertEquals("added b=B after null", start.next());
        assertEquals("value {b=B}", start.next());
        write(otherApp + "/s/b", null, null);
        // With b gone, end takes x, the last child at or below priority 3; z, with priority 5, is
        // outside the bounds.
        assertEquals("value {x=X}", end.next());
    }

    @Test
    public void childNamesThatParseToTheSameIntStayDistinct() throws Exception {
        // "+7" and "07" both parse to the integer 7 but remain two separate children.
        write(app + "/n", Map.of("+7", "plus", "07", "zero"), null);
        Recorder reader = new Recorder();
        new Firebase(otherApp + "/n").addValueEventListener(reader);
        assertEquals("value {+7=plus, 07=zero}", reader.next());
    }

    @Test
    public void listenOnAnUnreachableServerIsCancelled() throws Exception {
        // Binding port 0 and then closing the socket yields a port with nothing listening on it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Recorder reader = new Recorder();
        new Firebase("http://127.0.0.1:" + closed.getLocalPort() + "/a").addValueEventListener(reader);
        // The listen cannot connect and the listener is cancelled; only the start of the message
        // is fixed.
        assertTrue(reader.next().startsWith("cancelled Could not reach the server"));
    }
}
