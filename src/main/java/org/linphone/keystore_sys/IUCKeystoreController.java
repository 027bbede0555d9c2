/*
 * Defines what an encryption backend offers: string encryption and decryption, a round-trip
 * self-test, readiness and support checks, and clearing or rebuilding of its key.
 */
package org.linphone.keystore_sys;

public interface IUCKeystoreController {
    void clear();
    void refresh();
    boolean verify();
    boolean verify(String plainText);
    boolean isAvailable();
    boolean isSupported();
    String name();
    String encrypt(String plainText);
    String decrypt(String cipherText);
}
