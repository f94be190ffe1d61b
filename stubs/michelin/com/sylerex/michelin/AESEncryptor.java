// Stand-in for the maker's licence-server client library (com.sylerex.michelin), which can't be
// had: the encryptor its rule would store answers with; this one holds no key.
package com.sylerex.michelin;

public class AESEncryptor {
    public AESEncryptor(String salt, String packageName, String deviceId) {
    }
}
