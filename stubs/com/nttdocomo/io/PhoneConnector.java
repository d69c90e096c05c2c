// Stand-in for the DoJa phone runtime: the phone's own URL schemes for javax.microedition.io.Connector.
package com.nttdocomo.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * scratchpad:///0;pos=P,length=L reads and writes bytes P..P+L-1 of the scratchpad file (a fresh
 * one reads as zeros); resource:///NAME reads NAME from the class path.
 */
public final class PhoneConnector extends ConnectorAdapter {

    public static void register() {
        PhoneConnector c = new PhoneConnector();
        ImplFactory.registerGCF("scratchpad", c);
        ImplFactory.registerGCF("resource", c);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (name.startsWith("resource:///")) {
            InputStream in = PhoneConnector.class.getClassLoader().getResourceAsStream(name.substring(12));
            if (in == null) throw new ConnectionNotFoundException(name);
            return new Stream(in, null);
        }
        if (name.startsWith("scratchpad:///0")) {
            int pos = param(name, "pos=", 0);
            int length = param(name, "length=", Integer.MAX_VALUE);
            return new Scratchpad(pos, length);
        }
        throw new ConnectionNotFoundException(name);
    }

    private static int param(String name, String key, int def) {
        int i = name.indexOf(key);
        if (i < 0) return def;
        int e = i + key.length();
        while (e < name.length() && Character.isDigit(name.charAt(e))) e++;
        return Integer.parseInt(name.substring(i + key.length(), e));
    }

    private static class Stream implements StreamConnection {
        private final InputStream in;
        private final OutputStream out;

        Stream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public InputStream openInputStream() throws IOException {
            if (in == null) throw new IOException("write only");
            return in;
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            if (out == null) throw new IOException("read only");
            return out;
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        public void close() {}
    }

    /** Reads the range at once; writes go to the file on flush and close, past the range fails. */
    private static final class Scratchpad extends Stream {
        Scratchpad(final int pos, final int length) throws IOException {
            super(read(pos, length), new ByteArrayOutputStream() {
                private int written;

                public synchronized void write(int b) {
                    if (count + 1 > length) throw new IndexOutOfBoundsException("scratchpad range");
                    super.write(b);
                }

                public synchronized void write(byte[] b, int off, int len) {
                    if (count + len > length) throw new IndexOutOfBoundsException("scratchpad range");
                    super.write(b, off, len);
                }

                public synchronized void flush() throws IOException {
                    synchronized (PhoneConnector.class) {
                        try (RandomAccessFile f = new RandomAccessFile(PhoneData.scratchpad(), "rw")) {
                            f.seek(pos + written);
                            f.write(buf, written, count - written);
                        }
                    }
                    written = count;
                }

                public void close() throws IOException {
                    flush();
                }
            });
        }

        private static InputStream read(int pos, int length) throws IOException {
            if (length == Integer.MAX_VALUE) return null;
            byte[] data = new byte[length];
            synchronized (PhoneConnector.class) {
                if (PhoneData.scratchpad().exists()) {
                    try (RandomAccessFile f = new RandomAccessFile(PhoneData.scratchpad(), "r")) {
                        if (f.length() > pos) {
                            f.seek(pos);
                            f.read(data, 0, (int) Math.min(length, f.length() - pos));
                        }
                    }
                }
            }
            return new ByteArrayInputStream(data);
        }
    }
}
