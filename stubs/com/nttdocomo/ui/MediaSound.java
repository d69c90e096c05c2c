// Stand-in for the DoJa phone runtime: a melody (i-melody data) held as its bytes.
package com.nttdocomo.ui;

import java.util.concurrent.atomic.AtomicInteger;

public final class MediaSound {
    private static final AtomicInteger inUse = new AtomicInteger();

    private final byte[] data;
    private boolean used;

    MediaSound(byte[] data) {
        this.data = data;
    }

    public synchronized void use() {
        if (!used) inUse.incrementAndGet();
        used = true;
    }

    public synchronized void unuse() {
        if (used) inUse.decrementAndGet();
        used = false;
    }

    public void dispose() {
        unuse();
    }

    public byte[] getData() {
        return data;
    }

    /** How many melodies are in use, which the phone holds in its player's memory. */
    public static int inUse() {
        return inUse.get();
    }
}
