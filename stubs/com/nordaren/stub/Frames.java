// Stand-in for the cameras' media: the packets a camera streams (XMF1 video frames, PCM audio, JPEG pictures) and the
// stand-in's own recording file (XMR1), which file play, the security checks and decryption read back.
package com.nordaren.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

public final class Frames {
    public static final int I_FRAME = 0, P_FRAME = 1, AUDIO = 2, JPEG = 8;
    static final byte[] FILE_MAGIC = {'X', 'M', 'R', '1'};

    /** One packet: stream type, size and bytes. */
    public static final class Packet {
        public final int type, width, height;
        public final byte[] data;

        Packet(int type, int width, int height, byte[] data) {
            this.type = type;
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    /** A recorded file: its security (0 clear, 1 default password, 2 custom password), password, packets. */
    public static final class Recording {
        public int security;
        public String psw = "";
        public int securityVersion = 1;
        public final List<Packet> packets = new ArrayList<>();
    }

    private Frames() {
    }

    static int[] colour(int seed) {
        return new int[]{(seed * 37) & 0xFF, (seed * 91 + 64) & 0xFF, (seed * 13 + 128) & 0xFF};
    }

    /** A video packet: 'XMF1', width, height, seq, then R,G,B (left out when the stream is encrypted). */
    public static byte[] video(int width, int height, int seq, boolean encrypted) {
        ByteBuffer b = ByteBuffer.allocate(encrypted ? 16 : 19);
        b.put(new byte[]{'X', 'M', 'F', '1'}).putInt(width).putInt(height).putInt(seq);
        if (!encrypted) {
            int[] c = colour(seq);
            b.put((byte) c[0]).put((byte) c[1]).put((byte) c[2]);
        }
        return b.array();
    }

    /** 20 ms of a 400 Hz tone, 16-bit little-endian PCM, mono, 8 kHz. */
    public static byte[] audio(int seq) {
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            int t = seq * 160 + i;
            short s = (short) (Math.sin(2 * Math.PI * 400 * t / 8000.0) * 4000);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** A baseline JPEG picture of the given size; its grain keeps it well above 2 KB. */
    public static byte[] jpeg(int width, int height, int seed) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] c = colour(seed);
        Random r = new Random(seed);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int n = r.nextInt(48);
                int red = Math.min(255, c[0] * x / width + n), green = Math.min(255, c[1] * y / height + n), blue = Math.min(255, c[2] + n) & 0xFF;
                img.setRGB(x, y, (red << 16) | (green << 8) | blue);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static DataOutputStream create(File file, int security, String psw, int securityVersion) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.write(FILE_MAGIC);
        out.writeInt(security);
        out.writeUTF(psw == null ? "" : psw);
        out.writeInt(securityVersion);
        return out;
    }

    public static void append(DataOutputStream out, Packet p) throws IOException {
        out.writeInt(p.type);
        out.writeInt(p.width);
        out.writeInt(p.height);
        out.writeInt(p.data.length);
        out.write(p.data);
    }

    public static void write(File file, Recording rec) throws IOException {
        try (DataOutputStream out = create(file, rec.security, rec.psw, rec.securityVersion)) {
            for (Packet p : rec.packets) append(out, p);
        }
    }

    /** Reads a stand-in recording; null when the file is missing or not one. */
    public static Recording read(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (magic[0] != 'X' || magic[1] != 'M' || magic[2] != 'R' || magic[3] != '1') return null;
            Recording rec = new Recording();
            rec.security = in.readInt();
            rec.psw = in.readUTF();
            rec.securityVersion = in.readInt();
            while (true) {
                int type;
                try {
                    type = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                int w = in.readInt(), h = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                rec.packets.add(new Packet(type, w, h, data));
            }
            return rec;
        } catch (IOException e) {
            return null;
        }
    }

    static Packet packet(int type, int w, int h, byte[] data) {
        return new Packet(type, w, h, data);
    }
}
