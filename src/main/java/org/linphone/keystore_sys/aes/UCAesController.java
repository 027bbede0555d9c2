/*
 * Adapts UCAes to the controller interface. Construction creates the AES helper and records the
 * result of a round-trip self-test. clear destroys the key and drops the helper, and refresh runs
 * clear and then init. After clear, every check returns false and encrypt and decrypt return their
 * input.
 */
package org.linphone.keystore_sys.aes;

import org.linphone.keystore_sys._UCKeystoreController;

public class UCAesController extends _UCKeystoreController {
    private UCAes mUCAes;
    /**
     * Holds the round-trip result from init; isSupported returns it without testing again.
     */
    private boolean mIsValid = false;

    public UCAesController(){
        init();
    }

    private void init(){
        mUCAes = UCAes.create();
        mIsValid = mUCAes.verify();
    }

    @Override
    public void clear(){
        if(null != mUCAes){
            mUCAes.destroy();
            mUCAes=null;
        }
        mIsValid = false;
    }

    @Override
    public void refresh(){
        // clear deletes the stored key, so init generates a new one. Text encrypted before a
        // refresh cannot be decrypted with the new key.
        clear();
        init();
    }

    @Override
    public boolean isAvailable(){
        // The helper's readiness also requires a built encrypt cipher, which the self-test in init
        // creates.
        return (null != mUCAes) && (mUCAes.isReady());
    }

    @Override
    public boolean verify(){
        if( null == mUCAes ) return false;
        return mUCAes.verify();
    }

    @Override
    public boolean verify(String plainText){
        if( null == mUCAes ) return false;
        return mUCAes.verify( plainText );
    }

    @Override
    public boolean isSupported(){
        if( null == mUCAes ) return false;

        return mIsValid;
    }

    @Override
    public String encrypt(String plainText){
        if( null == mUCAes ) return plainText;

        return mUCAes.encrypt( plainText );
    }

    @Override
    public String decrypt(String cipherText){
        if( null == mUCAes ) return cipherText;

        return mUCAes.decrypt( cipherText );
    }

    @Override
    public String name(){
        return "UCAes";
    }


}
