/*
 * run reports WAITING, connects with a timeout, reports CONNECTED, then passes each
 * newline-terminated reply to onMessageReceived on the same thread. It ends with DISCONNECTED when
 * the peer closes or ERROR on any exception, unless stopClient was called first, in which case
 * nothing is reported. sendMessage and stopClient are meant for other threads: the first writes
 * once connected, and the second closes the socket to unblock a pending connect or read.
 */
package com.lanberix.udiag.tcp;

import com.lanberix.udiag.general.Logger;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.tcp.models.TCPStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection to the device at Statics.SERVER_IP:Statics.SERVER_PORT. run() blocks the
 * calling thread for the connection's life and reports its status and every reply line there.
 */
public class TCPSocket {
    /**
     * Connect timeout in milliseconds, i.e. five seconds.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private final OnStatusChanged onStatusChanged;
    private final OnMessageReceived onMessageReceived;
    /**
     * These fields are volatile because stopClient and sendMessage read and write them from
     * threads other than the one running run.
     */
    private volatile boolean running = true;
    private volatile Socket socket;
    private volatile OutputStream out;

    public TCPSocket(OnStatusChanged onStatusChanged, OnMessageReceived onMessageReceived) {
        this.onStatusChanged = onStatusChanged;
        this.onMessageReceived = onMessageReceived;
    }

    public void run() {
        onStatusChanged.statusChanged(TCPStatus.WAITING);
        try {
            socket = new Socket();
            // If stopClient ran before the socket existed, return now without connecting; the
            // finally block still closes the socket.
            if (!running) {
                return;
            }
            // Blocks up to the timeout; a close from stopClient makes it throw, and with running
            // false that failure is only logged.
            socket.connect(new InetSocketAddress(Statics.SERVER_IP, Statics.SERVER_PORT), CONNECT_TIMEOUT);
            out = socket.getOutputStream();
            onStatusChanged.statusChanged(TCPStatus.CONNECTED);

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            // running is checked before each read; readLine returns null once the peer closes the
            // stream.
            while (running && (line = in.readLine()) != null) {
                onMessageReceived.messageReceived(line);
            }
            if (running) {
                onStatusChanged.statusChanged(TCPStatus.DISCONNECTED);
            }
        } catch (Exception e) {
            Logger.e("TCP error " + e.getMessage());
            if (running) {
                onStatusChanged.statusChanged(TCPStatus.ERROR);
            }
        } finally {
            // Runs on every exit path, so the socket is closed and running set to false even after
            // an error.
            stopClient();
        }
    }

    /**
     * Ends run() promptly; no status is reported after it.
     */
    public void stopClient() {
        running = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.e("TCP close error " + e.getMessage());
            }
        }
    }

    /**
     * synchronized so bytes from concurrent callers don't interleave. No newline is added, so
     * callers supply the framing, and before CONNECTED out is null and the message is dropped.
     */
    public synchronized void sendMessage(String message) {
        if (out != null) {
            try {
                out.write(message.getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                Logger.e("TCP send error " + e.getMessage());
            }
        }
    }

    public interface OnStatusChanged {
        void statusChanged(int status);
    }

    public interface OnMessageReceived {
        void messageReceived(String message);
    }
}
