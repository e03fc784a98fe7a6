// Stand-in for the salted obfuscation key of the Play licensing library; in-process, no members.
package com.fendedex.model;

class SaltedKey {

    SaltedKey(byte[] salt, String packageName, String deviceId) {
    }
}
