// Stand-in for the DoJa phone runtime: the SD card, a folder under the phone's data folder.
package com.nttdocomo.device;

import com.nttdocomo.fs.DoJaAccessToken;
import com.nttdocomo.fs.Folder;
import com.nttdocomo.io.PhoneData;

import java.io.IOException;

public final class StorageDevice {
    private StorageDevice() {}

    public static StorageDevice getInstance(String name) throws IOException {
        if (!name.equals("/ext0")) throw new IOException("no device " + name);
        return new StorageDevice();
    }

    public Folder getFolder(DoJaAccessToken token) {
        return new Folder(PhoneData.dir("sd"));
    }
}
