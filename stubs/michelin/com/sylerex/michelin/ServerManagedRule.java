// Stand-in for the maker's licence-server client library (com.sylerex.michelin), which can't be
// had: the rule that would keep the server's answers; this one keeps nothing.
package com.sylerex.michelin;

import android.content.Context;

public class ServerManagedRule {
    public ServerManagedRule(Context context, AESEncryptor encryptor) {
    }
}
