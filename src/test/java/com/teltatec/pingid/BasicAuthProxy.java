/*
 * A loopback HTTP proxy for tests. An acceptor thread gives each connection its own thread, which
 * reads the request head, checks Proxy-Authorization against the expected Basic value, and answers
 * 407 on a mismatch. Otherwise it rewrites the request to path form, drops proxy- and connection
 * headers, adds Via and Connection: close, and relays the upstream answer. close() stops
 * accepting.
 */
package com.teltatec.pingid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A plain HTTP proxy on loopback that asks for Basic credentials, counts what it forwards and, as a
 * real proxy does, adds a Via header to it.
 */
public class BasicAuthProxy implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which port() reports; binding to loopback keeps the
     * proxy local.
     */
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final AtomicInteger forwarded = new AtomicInteger();
    private final String credentials;

    public BasicAuthProxy(String user, String password) throws IOException {
        // The expected header value is built once; for user "a" and password "b" it is "Basic
        // YTpi".
        credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> handle(client)).start();
                } catch (IOException e) {
                    // accept fails once close() shuts the socket, and returning here ends the
                    // acceptor thread.
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /**
     * How many requests it has forwarded.
     */
    public int forwarded() {
        return forwarded.get();
    }

    private void handle(Socket client) {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reading one byte at a time stops right after the blank line, so the body stays in
            // the stream for readNBytes; end of stream also stops the loop.
            for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) >= 0;) {
                head.write(b);
            }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            String[] requestLine = lines[0].split(" ");
            URI target = URI.create(requestLine[1]);
            StringBuilder forward = new StringBuilder(requestLine[0] + " " + target.getRawPath() + " HTTP/1.1\r\n");
            boolean authorized = false;
            int length = 0;
            for (String line : Arrays.copyOfRange(lines, 1, lines.length)) {
                String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
                String value = line.substring(line.indexOf(':') + 1).trim();
                authorized |= name.equals("proxy-authorization") && value.equals(credentials);
                // Without a Content-Length header the body is empty; when the header repeats, the
                // last one wins.
                length = name.equals("content-length") ? Integer.parseInt(value) : length;
                if (!name.startsWith("proxy-") && !name.equals("connection")) {
                    forward.append(line).append("\r\n");
                }
            }
            byte[] body = in.readNBytes(length);
            if (!authorized) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Only authorized requests are counted.
            forwarded.incrementAndGet();
            try (Socket upstream = new Socket(target.getHost(), target.getPort())) {
                // Connection: close makes upstream close after its answer, so transferTo reaches
                // end of stream and returns.
                upstream.getOutputStream().write((forward + "Via: 1.1 test-proxy\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                upstream.getOutputStream().write(body);
                upstream.getInputStream().transferTo(out);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
