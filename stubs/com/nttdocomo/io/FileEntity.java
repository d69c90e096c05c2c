// Stand-in for the DoJa phone runtime: an open file of the SD card.
package com.nttdocomo.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileEntity {
    private final File file;
    private final int mode;

    public FileEntity(File file, int mode) {
        this.file = file;
        this.mode = mode;
    }

    public InputStream openInputStream() throws IOException {
        if (mode != 0) throw new IOException("opened for writing");
        return new FileInputStream(file);
    }

    /** Replaces the file's content. */
    public OutputStream openOutputStream() throws IOException {
        if (mode == 0) throw new IOException("opened for reading");
        return new FileOutputStream(file);
    }

    public void close() {}
}
