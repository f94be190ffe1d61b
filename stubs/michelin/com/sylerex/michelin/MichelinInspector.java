// Stand-in for the maker's licence-server client library (com.sylerex.michelin), which can't be
// had. A licence-server stand-in always refuses: inspect() answers noStar.
package com.sylerex.michelin;

import android.content.Context;

public class MichelinInspector {
    public MichelinInspector(Context context, ServerManagedRule rule, String publicKey) {
    }

    public void inspect(MichelinInspectorCallback callback) {
        callback.noStar(0);
    }
}
