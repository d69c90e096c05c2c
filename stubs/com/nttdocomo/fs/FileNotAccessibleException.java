// Stand-in for the DoJa phone runtime: a file that is missing or can't be reached.
package com.nttdocomo.fs;

import java.io.IOException;

public class FileNotAccessibleException extends IOException {
    public FileNotAccessibleException(String message) {
        super(message);
    }
}
