// Stand-in for the DoJa phone runtime: hands out access tokens to storage folders.
package com.nttdocomo.fs;

public final class DoJaStorageService {
    private DoJaStorageService() {}

    public static DoJaAccessToken getAccessToken(int folder, int shareLevel) {
        return new DoJaAccessToken();
    }
}
