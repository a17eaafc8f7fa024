// Stand-in for the licence library's obfuscator, which the policy is built with. It keeps what it
// is given and obfuscates nothing: the stand-in checker never stores a licence response.
package com.a.a.a.a;

public class a_2 {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    public a_2(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
