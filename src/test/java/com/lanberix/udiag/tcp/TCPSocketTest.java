/*
 * Drives TCPSocket against a real loopback ServerSocket and checks the status codes and text lines
 * it hands to its two callbacks. Each test points the shared server address in Statics at a
 * loopback port, runs the socket on its own thread, and reads the statuses back from a queue in
 * the order they were reported. One test checks that a request reaches the peer byte for byte and
 * that each CRLF-ended UTF-8 line arrives without its line ending. The tests also check which
 * status ends each session: DISCONNECTED when the peer closes, ERROR when nothing listens, and
 * none after stopClient.
 */
package com.lanberix.udiag.tcp;

import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.tcp.models.TCPStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TCPSocketTest {
    /**
     * The socket's thread fills this through the status callback, and next() waits on it with a
     * timeout.
     */
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private TCPSocket socket;

    /** Runs a new socket against 127.0.0.1:port on its own thread, as the app's task does. */
    private Thread run(int port) {
        // Set before the socket is built, since the constructor takes no address.
        Statics.SERVER_IP = "127.0.0.1";
        Statics.SERVER_PORT = port;
        socket = new TCPSocket(statuses::add, lines::add);
        Thread t = new Thread(socket::run);
        t.start();
        return t;
    }

    private static ServerSocket server() throws Exception {
        // Port 0 lets the system pick a free loopback port. The 10-second accept timeout makes a
        // test fail instead of hang when the socket never connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        return server;
    }

    private int next() throws InterruptedException {
        // Gives -1 after 10 seconds with no status, so a missing status fails the comparison
        // instead of blocking the test.
        Integer s = statuses.poll(10, TimeUnit.SECONDS);
        return s == null ? -1 : s;
    }

    @Test
    public void sendsRequestsHandsOverEveryLineAndReportsThePeerClosing() throws Exception {
        try (ServerSocket server = server()) {
            Thread t = run(server.getLocalPort());
            Socket peer = server.accept();
            assertEquals(TCPStatus.WAITING, next());
            assertEquals(TCPStatus.CONNECTED, next());
            socket.sendMessage("{\"Command\":{}}");
            // 14 is the exact UTF-8 length of the request sent above, so readFully returns once
            // the whole request has arrived.
            byte[] request = new byte[14];
            new DataInputStream(peer.getInputStream()).readFully(request);
            assertEquals("{\"Command\":{}}", new String(request, "UTF-8"));
            // Two CRLF-ended lines, the second with a non-ASCII character, to check splitting on
            // CRLF and UTF-8 decoding.
            peer.getOutputStream().write("{\"a\":1}\r\n{\"b\":\"\u06F1\"}\r\n".getBytes("UTF-8"));
            peer.close();
            assertEquals(TCPStatus.DISCONNECTED, next());
            t.join(10000);
            assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":\"\u06F1\"}"), lines);
            // No status may follow DISCONNECTED.
            assertNull(statuses.poll());
        }
    }

    @Test
    public void reportsErrorWhenUnreachableAndNothingAfterStop() throws Exception {
        int closedPort;
        // The server closes at once, so nothing should listen on its port and the connection
        // attempt fails.
        try (ServerSocket s = server()) {
            closedPort = s.getLocalPort();
        }
        run(closedPort).join(10000);
        // After the join, the queue holds the whole run: WAITING, then ERROR.
        assertEquals(Arrays.asList(TCPStatus.WAITING, TCPStatus.ERROR), Arrays.asList(statuses.toArray()));

        statuses.clear();
        try (ServerSocket server = server()) {
            Thread t = run(server.getLocalPort());
            Socket peer = server.accept();
            assertEquals(TCPStatus.WAITING, next());
            assertEquals(TCPStatus.CONNECTED, next());
            socket.stopClient();
            // The thread is joined and the peer closed before checking, so a late status would
            // still show up in the queue.
            t.join(10000);
            peer.close();
            assertNull(statuses.poll());
        }
    }
}
