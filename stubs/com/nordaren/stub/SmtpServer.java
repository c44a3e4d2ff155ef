// Stand-in for a mail server: a minimal SMTP receiver on the loopback address that keeps each accepted mail
// (envelope sender, recipients, data) for the test that started it.
package com.nordaren.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class SmtpServer implements AutoCloseable {
    public static final class Mail {
        public String from;
        public final List<String> to = new ArrayList<>();
        public String data;
    }

    private final ServerSocket socket;
    private final List<Mail> mails = new ArrayList<>();

    public SmtpServer() throws IOException {
        socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "smtp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** "127.0.0.1:port". */
    public String address() {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    public synchronized List<Mail> mails() {
        return new ArrayList<>(mails);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            // Serves one connection at a time, where a real server takes them in parallel; a
            // second client waits until this one ends.
            try (Socket s = socket.accept()) {
                session(s);
            } catch (IOException ignored) {
            }
        }
    }

    private void session(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = s.getOutputStream();
        reply(out, "220 stand-in ESMTP");
        Mail mail = null;
        String line;
        while ((line = in.readLine()) != null) {
            String verb = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
            if (verb.equals("HELO") || verb.equals("EHLO")) {
                reply(out, "250 stand-in");
            } else if (verb.equals("MAIL")) {
                mail = new Mail();
                mail.from = path(line);
                reply(out, "250 OK");
            } else if (verb.equals("RCPT") && mail != null) {
                mail.to.add(path(line));
                reply(out, "250 OK");
            } else if (verb.equals("DATA") && mail != null && !mail.to.isEmpty()) {
                reply(out, "354 end with <CRLF>.<CRLF>");
                StringBuilder data = new StringBuilder();
                while ((line = in.readLine()) != null && !line.equals(".")) {
                    data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                }
                mail.data = data.toString();
                synchronized (this) {
                    mails.add(mail);
                }
                mail = null;
                reply(out, "250 OK queued");
            } else if (verb.equals("QUIT")) {
                reply(out, "221 bye");
                return;
            } else {
                reply(out, "503 bad sequence");
            }
        }
    }

    private static String path(String line) {
        int a = line.indexOf('<'), b = line.lastIndexOf('>');
        return a >= 0 && b > a ? line.substring(a + 1, b) : "";
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
