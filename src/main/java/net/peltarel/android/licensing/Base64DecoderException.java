/*
 * Checked error carrying the platform decoder's message, raised by Base64.decode.
 */
package net.peltarel.android.licensing;

/**
 * Thrown when Base64 text cannot be decoded.
 */
class Base64DecoderException extends Exception {
    Base64DecoderException(String message) {
        super(message);
    }
}
