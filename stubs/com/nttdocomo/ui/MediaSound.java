// Stand-in for the DoJa phone runtime: a melody (i-melody data) held as its bytes.
package com.nttdocomo.ui;

public final class MediaSound {
    private final byte[] data;

    MediaSound(byte[] data) {
        this.data = data;
    }

    public void use() {}

    public byte[] getData() {
        return data;
    }
}
