// Stand-in for Huawei AGConnect auth (not served here): the answer to a sent verify code.
package com.huawei.agconnect.auth;

public class VerifyCodeResult {
}
