// Stand-in for the DoJa phone runtime: a folder of the SD card, backed by a directory.
package com.nttdocomo.fs;

import java.io.IOException;

public final class Folder {
    private final java.io.File dir;

    public Folder(java.io.File dir) {
        this.dir = dir;
    }

    /** Makes an empty file; one that exists already can't be made again. */
    public File createFile(String name) throws IOException {
        java.io.File f = new java.io.File(dir, name);
        if (!f.createNewFile()) throw new IOException("file exists: " + name);
        return new File(f);
    }

    public File getFile(String name) throws FileNotAccessibleException {
        java.io.File f = new java.io.File(dir, name);
        if (!f.isFile()) throw new FileNotAccessibleException(name);
        return new File(f);
    }

    public long getFreeSize() {
        return dir.getUsableSpace();
    }
}
