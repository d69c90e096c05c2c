// Stand-in for the DoJa phone runtime: the access right to a storage folder.
package com.nttdocomo.fs;

public final class DoJaAccessToken {
    DoJaAccessToken() {}
}
