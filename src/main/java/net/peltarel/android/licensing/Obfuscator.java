package net.peltarel.android.licensing;

/**
 * Handed in by the library's caller: turns the values LicenseChecker keeps in its preferences
 * into stored text and back. The key is the preference's name.
 */
public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key);
}
