// Stand-in for the DoJa phone runtime: where the phone keeps its data on this machine.
package com.nttdocomo.io;

import java.io.File;

/** The folders of the phone's data, under the folder that the system property doja.data names. */
public final class PhoneData {
    private PhoneData() {}

    /** The folder or file NAME under the data folder; folders are made on demand. */
    public static File dir(String name) {
        File d = new File(System.getProperty("doja.data", "doja-data"), name);
        d.mkdirs();
        return d;
    }

    public static File scratchpad() {
        return new File(dir("").getPath(), "scratchpad.bin");
    }
}
