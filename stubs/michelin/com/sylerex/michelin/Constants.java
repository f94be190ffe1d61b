// Stand-in for the maker's licence-server client library (com.sylerex.michelin), which can't be
// had: its constants, with a plain salt of its own.
package com.sylerex.michelin;

public final class Constants {
    public static final String SALT = "stand-in";

    private Constants() {
    }
}
