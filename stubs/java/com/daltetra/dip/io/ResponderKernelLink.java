// Stand-in for the platform's kernel link: a local socket carrying one JSON line per request and per answer.
package com.daltetra.dip.io;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Listens on 127.0.0.1 (ephemeral port). The kernel process connects, sends the secret as its first
 * line, then answers each request line with one line.
 */
public class ResponderKernelLink {
    private static final int CONNECT_TIMEOUT_MS = 60_000;

    private final String secret;
    private final ServerSocket serverSocket;
    private volatile Socket socket;
    private BufferedReader in;
    private Writer out;

    public ResponderKernelLink(String secret) throws IOException {
        this.secret = secret;
        this.serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getSecret() {
        return secret;
    }

    /** Sends req as one frame and parses the answer; waits for the kernel to connect on first use. */
    public synchronized <T> T execute(Object req, Class<T> responseClass, String errorMessage) throws SocketBlockLinkException {
        String line;
        try {
            if (socket == null) {
                accept();
            }
            out.write(JSON.json(req) + "\n");
            out.flush();
            line = in.readLine();
        } catch (IOException e) {
            throw new SocketBlockLinkException(errorMessage + ": " + e.getMessage(), e);
        }
        if (line == null) {
            throw new SocketBlockLinkException(errorMessage + ": kernel closed the connection", null);
        }
        JsonElement answer = JsonParser.parseString(line);
        if (answer.isJsonObject() && answer.getAsJsonObject().has("kernelError")) {
            JsonObject err = answer.getAsJsonObject().getAsJsonObject("kernelError");
            throw new SocketBlockLinkKernelException(errorMessage, JSON.parse(err, SocketBlockLinkInteraction.SocketBlockLinkKernelError.class));
        }
        return JSON.parse(answer, responseClass);
    }

    private void accept() throws IOException {
        serverSocket.setSoTimeout(CONNECT_TIMEOUT_MS);
        Socket s = serverSocket.accept();
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        if (!secret.equals(in.readLine())) {
            s.close();
            throw new IOException("kernel sent a wrong secret");
        }
        socket = s;
    }

    public void close() throws IOException {
        serverSocket.close();
        if (socket != null) {
            socket.close();
        }
    }
}
