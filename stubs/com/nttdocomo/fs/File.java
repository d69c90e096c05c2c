// Stand-in for the DoJa phone runtime: a file of the SD card.
package com.nttdocomo.fs;

import com.nttdocomo.io.FileEntity;

import java.io.IOException;

public final class File {
    private final java.io.File file;

    File(java.io.File file) {
        this.file = file;
    }

    public long getLength() {
        return file.length();
    }

    public FileEntity open(int mode) throws IOException {
        if (!file.isFile()) throw new FileNotAccessibleException(file.getName());
        return new FileEntity(file, mode);
    }

    public void delete() throws IOException {
        if (!file.delete()) throw new FileNotAccessibleException(file.getName());
    }
}
