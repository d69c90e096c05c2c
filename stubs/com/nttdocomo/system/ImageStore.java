// Stand-in for the DoJa phone runtime: the phone's image folder, a folder under its data folder.
package com.nttdocomo.system;

import com.nttdocomo.io.PhoneData;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.PhoneWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

public final class ImageStore {
    private final File file;

    private ImageStore(File file) {
        this.file = file;
    }

    /** Stores the image's bytes unchanged as a new entry; returns its id. */
    public static synchronized int addEntry(MediaImage image) throws IOException {
        int id = entries().length;
        while (new File(PhoneData.dir("images"), id + ".img").exists()) id++;
        Files.write(new File(PhoneData.dir("images"), id + ".img").toPath(), image.getData());
        return id;
    }

    /** Lets the user pick an entry; null on cancel. */
    public static ImageStore selectEntry() {
        String[] names = entries();
        int i = PhoneWindow.choose("画像", names);
        if (i < 0 || i >= names.length) return null;
        return new ImageStore(new File(PhoneData.dir("images"), names[i]));
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /** The entries' file names, oldest first. */
    private static String[] entries() {
        String[] names = PhoneData.dir("images").list();
        Arrays.sort(names, (a, b) -> Integer.parseInt(a.substring(0, a.indexOf('.'))) - Integer.parseInt(b.substring(0, b.indexOf('.'))));
        return names;
    }
}
