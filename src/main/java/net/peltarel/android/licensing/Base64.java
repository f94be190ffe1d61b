/*
 * Decodes Base64 text with the platform decoder in its default mode and turns the platform's
 * IllegalArgumentException into the library's checked Base64DecoderException.
 */
package net.peltarel.android.licensing;

/**
 * Base64 decoding of the embedded key, handed on to the platform's android.util.Base64.
 */
final class Base64 {
    private Base64() {
    }

    static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
