// Stand-in for Huawei AGConnect auth (not served here): a signed-in account.
package com.huawei.agconnect.auth;

public class AGConnectUser {

    private final String uid;
    private final String phone;

    AGConnectUser(String uid, String phone) {
        this.uid = uid;
        this.phone = phone;
    }

    public String getUid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }
}
