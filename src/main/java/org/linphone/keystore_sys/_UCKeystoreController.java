/*
 * Gives every IUCKeystoreController method an inert default: clear and refresh do nothing, the
 * string methods return null and the checks return false. A concrete controller therefore
 * overrides only what it implements.
 */
package org.linphone.keystore_sys;

public abstract class _UCKeystoreController implements IUCKeystoreController{
    @Override
    public void clear() {

    }

    @Override
    public String decrypt(String cipherText) {
        // A subclass that does not override decrypt or encrypt returns null here, not its input.
        return null;
    }

    @Override
    public String encrypt(String plainText) {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean verify(String data) {
        return false;
    }
}
