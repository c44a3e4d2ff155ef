/*
 * Speaks SMTP by hand over a plain socket: greeting, HELO, MAIL FROM, RCPT TO, DATA with a
 * multipart MIME message, then QUIT, checking each reply code through expect. Any I/O error,
 * unexpected reply or bad port number ends in false.
 */
package com.pelrelio.myutil.mail;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sends a feedback mail with its attachments over SMTP, blocking; the mail server ("host:port") is the setting
 * "feedback_mail_server". Returns whether the server accepted the mail.
 */
public class FeedbackMailer {
    private static final String BOUNDARY = "feedback-part";

    public static boolean send(Context context, String subject, String body, String to, String[] attachments) {
        // A missing setting reads as empty and returns false before any connection is made.
        String server = context.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE)
                .getString("feedback_mail_server", "");
        int colon = server.lastIndexOf(':');
        // colon <= 0 rejects a value with no colon and one that starts with a colon; the last
        // colon splits host from port.
        if (TextUtils.isEmpty(server) || colon <= 0) {
            return false;
        }
        try (Socket socket = new Socket()) {
            // The connect and every later read each wait at most 15 seconds; a non-numeric port
            // throws NumberFormatException, caught below as a RuntimeException.
            socket.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 15000);
            socket.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            // The server speaks first, with 220, before any command is sent.
            expect(in, 220);
            command(out, in, "HELO " + context.getPackageName(), 250);
            // The given address serves as both sender and recipient, and as the From and To
            // headers.
            command(out, in, "MAIL FROM:<" + to + ">", 250);
            command(out, in, "RCPT TO:<" + to + ">", 250);
            command(out, in, "DATA", 354);
            StringBuilder mail = new StringBuilder();
            // The subject becomes a UTF-8 base64 encoded word, unwrapped because it must stay on
            // one header line.
            mail.append("From: <").append(to).append(">\r\nTo: <").append(to).append(">\r\n")
                    .append("Subject: =?UTF-8?B?").append(Base64.encodeToString(subject.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append("?=\r\n")
                    .append("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"").append(BOUNDARY).append("\"\r\n\r\n")
                    .append("--").append(BOUNDARY).append("\r\nContent-Type: text/plain; charset=UTF-8\r\n")
                    .append("Content-Transfer-Encoding: base64\r\n\r\n").append(base64(body.getBytes(StandardCharsets.UTF_8)));
            if (attachments != null) {
                for (String path : attachments) {
                    File f = new File(path);
                    // Paths that are not regular files are skipped without error; each attachment
                    // is read whole into memory.
                    if (f.isFile()) {
                        mail.append("--").append(BOUNDARY).append("\r\nContent-Type: application/octet-stream; name=\"")
                                .append(f.getName()).append("\"\r\nContent-Disposition: attachment; filename=\"").append(f.getName())
                                .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n").append(base64(Files.readAllBytes(f.toPath())));
                    }
                }
            }
            // Closing boundary, then a lone dot that, with the CRLF that command appends, ends
            // DATA; the server answers 250 once it accepts the mail.
            mail.append("--").append(BOUNDARY).append("--\r\n.");
            command(out, in, mail.toString(), 250);
            command(out, in, "QUIT", 221);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String base64(byte[] data) {
        // CRLF line breaks, and the encoder's trailing line break lets the next boundary start on
        // its own line.
        return Base64.encodeToString(data, Base64.CRLF);
    }

    private static void command(OutputStream out, BufferedReader in, String line, int code) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        expect(in, code);
    }

    private static void expect(BufferedReader in, int code) throws IOException {
        String reply;
        // Lines of a multi-line reply carry a dash after the code, as in 250-, all but the last,
        // so reading goes on until a line without it; every line must start with the expected
        // code, and a null means the server closed the connection.
        do {
            reply = in.readLine();
            if (reply == null || !reply.startsWith(String.valueOf(code))) {
                throw new IOException("SMTP: " + reply);
            }
        } while (reply.length() > 3 && reply.charAt(3) == '-');
    }
}
