// Stand-in for Huawei AGConnect auth (not served here): a refusal with its error code.
package com.huawei.agconnect.auth;

public class AGCAuthException extends Exception {

    private final int code;

    public AGCAuthException(int code) {
        super("auth error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
