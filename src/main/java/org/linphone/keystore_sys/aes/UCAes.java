/*
 * Encrypts and decrypts strings with a 128-bit AES key kept in the Android Keystore under one
 * alias, using CBC with PKCS7 padding and a constant IV. The constructor opens the keystore, then
 * fetches the key if the alias exists or generates one if it does not, so the key outlives each
 * instance until destroy deletes it. Ciphertext is the Base64 form of the encrypted UTF-8 bytes.
 * On any failure encrypt and decrypt log the error and return their input unchanged.
 */
package org.linphone.keystore_sys.aes;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class UCAes {
    private static final String TAG = "[UCAes]";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String ALIAS = "UC_AES_ALIAS";
    private static final String IV = "UC_IV_VALUE";

    /**
     * This is null when loading fails, and every key operation then logs an error and gives up.
     */
    private KeyStore mKeyStore;
    private byte[] mIv;
    /**
     * Replaced on each encrypt; isReady treats null as not ready.
     */
    private Cipher mEncryptCipher;

    /**
     * Null until it is read from the keystore; while it is null, encrypt and decrypt return their
     * input.
     */
    public SecretKey mSecretKey;

    public static UCAes create(){
        return new UCAes();
    }

    protected UCAes(){
        initKeyStore();
        initSecretKey();
    }

    private void initKeyStore(){
        try {
            mKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The Android Keystore is opened by load with a null parameter, which takes no stream
            // or password.
            mKeyStore.load(null );
        } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
            onError("initKeyStore()", e.getMessage());
            mKeyStore = null;
        }
    }

    private void initSecretKey() {
        printStoreAliases();
        // The key already stored under the alias is reused, so text encrypted by an earlier
        // instance can still be decrypted.
        if( isSecretKeyGenerated() ){
            retrieveFromKeyStore();
        }else{
            genSecretKeyBySDKVersion();
        }
    }

    private boolean isSecretKeyGenerated() {
        if ( null == mKeyStore ) {
            onError(ErrorMessage.KEYSTORE_IS_NULL);
            return false;
        }

        try {
            return mKeyStore.containsAlias(ALIAS);
        } catch (Exception e) {
            onError("isSecretKeyGenerated()", e.getMessage());
            return false;
        }
    }

    /**
     * AES/CBC needs a 16-byte IV, so the text's bytes are padded with zeros to that length.
     */
    private byte[] iv(){
        return Arrays.copyOf(IV.getBytes(StandardCharsets.UTF_8), 16);
    }

    /**
     * The encrypt cipher is initialised afresh for every encryption, because a keystore cipher
     * refuses to encrypt twice with the same IV. If init throws, the error is logged and the
     * exception that follows in encrypt is caught there.
     */
    private Cipher getEncryptCipher(){
        try {
            mEncryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            mEncryptCipher.init(
                Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(iv()));

        } catch (Exception e) {
            onError("getEncryptCipher()", e.getMessage());
        }
        return mEncryptCipher;
    }

    private void refreshEncryptCipher(){
        mEncryptCipher = null;
        getEncryptCipher();
    }

    private void retrieveFromKeyStore(){
        if ( null == mKeyStore ){
            onError(ErrorMessage.KEYSTORE_IS_NULL);
            return;
        }

        try {
            KeyStore.SecretKeyEntry secretKeyEntry =
                    (KeyStore.SecretKeyEntry)mKeyStore.getEntry(ALIAS, null);
            // If the alias holds no entry, getEntry yields null and the resulting exception is
            // caught and logged, leaving mSecretKey unchanged.
            mSecretKey = secretKeyEntry.getSecretKey();
        } catch (Exception e) {
            onError("retrieveFromKeyStore()", e.getMessage());
        }
    }

    private void genSecretKeyBySDKVersion(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            genSecretKeyOnHigherApi23();
        }else{
            genSecretKeyOnLowerApi23();
        }
    }

    /**
     * Because nothing is generated here, mSecretKey stays null on older platforms, and encrypt and
     * decrypt return their input.
     */
    private void genSecretKeyOnLowerApi23(){
        // No key generation below API 23
    }

    private void genSecretKeyOnHigherApi23(){
        try{
            // setRandomizedEncryptionRequired(false) lets the caller supply its own IV; the
            // keystore would otherwise reject the IV passed to init for encryption.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.
                Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(128)
                .build();

            KeyGenerator gen = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            gen.init(keyGenParameterSpec);
            gen.generateKey();
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            onError("genSecretKeyOnHigherApi23()", e.getMessage());
        }

        // This runs even when generation failed, so the key is always read back from the store
        // rather than taken from the generator.
        retrieveFromKeyStore();
    }

    public void destroy(){
        mIv = null;
        mEncryptCipher = null;
        try {
            // SecretKey.destroy is attempted only from API 25 (N_MR1) onwards, while the stored
            // entry is deleted on every level. A failure in either step is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && mSecretKey != null && (!mSecretKey.isDestroyed()))
                mSecretKey.destroy();
            mKeyStore.deleteEntry(ALIAS);
        } catch (Exception e) {
            onError("destroy()", e.getMessage());
        }
        // The key is cleared outside the try, so after destroy the instance returns text unchanged
        // even if deleting the entry failed.
        mSecretKey = null;
    }

    public String encrypt(String raw ){
        // Null and empty input are returned as-is without touching the keystore.
        if(raw == null || raw.isEmpty()) return raw;

        if(!isSecretKeyReady()){
            onError(ErrorMessage.SECRET_KEY_EMPTY);
            return raw;
        }

        try {
            // For example, "abc" is padded to one 16-byte block. Its Base64 with DEFAULT flags is
            // 24 characters followed by a newline.
            return Base64.encodeToString(
                getEncryptCipher().doFinal(raw.getBytes("UTF-8")), Base64.DEFAULT);

        } catch (Exception e) {
            // The encrypt cipher is rebuilt after a failure, so the next call starts from a
            // freshly initialised one.
            refreshEncryptCipher();
            onError("encrypt()", e.getMessage());
        }

        return raw;
    }

    public String decrypt(String cipherText) {
        if( cipherText == null || cipherText.isEmpty() ) return cipherText;

        if(!isSecretKeyReady()){
            onError(ErrorMessage.SECRET_KEY_EMPTY);
            return cipherText;
        }

        try {
            IvParameterSpec spec = new IvParameterSpec(iv());
            // Decrypt builds a new cipher every time, as encrypt does.
            Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            decryptCipher.init( Cipher.DECRYPT_MODE, mSecretKey, spec);
            byte[] decode = Base64.decode(cipherText.getBytes("UTF-8"), Base64.DEFAULT);
            byte[] decryptText = decryptCipher.doFinal(decode);
            String result = new String(decryptText, "UTF-8");
            refreshEncryptCipher();

            return result;

        } catch (Exception e) {
            refreshEncryptCipher();
            onError("decrypt()", e.getMessage());
        }

        return cipherText;
    }

    public void print(){
        Log.d(TAG, "------------------- UCAes Status -------------------");
        Log.d(TAG, "isSecretKey available: " + isSecretKeyReady());
        printStoreAliases();
        Log.d(TAG, "------------------- UCAes Status -------------------");
    }

    public void printStoreAliases(){
        if ( null == mKeyStore ) return;
        try {
            Enumeration<String> aliases = mKeyStore.aliases();
            String name;
            while (aliases.hasMoreElements()) {
                name = aliases.nextElement();
                Log.d(TAG, "index = 0, alias name = " + name);
            }

        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    public boolean verify(){
        // The current time in milliseconds is used as the sample text, for example
        // "1700000000000", so each self-test uses a different plaintext.
        return verify(System.currentTimeMillis() + "");
    }

    public boolean verify(String plainText){
        String encryptText = encrypt(plainText);
        String decryptText = decrypt(encryptText);

        boolean success = plainText.equals(decryptText);
        Log.i(TAG, "------------------- UCAes Verify -------------------");
        Log.i(TAG, "[verify], Text = " + plainText);
        Log.i(TAG, "[verify], Success = " + success);
        Log.i(TAG, "------------------- UCAes Verify -------------------");

        return success;
    }

    /**
     * The keystore, the encrypt cipher and the key are checked in that order, and only the first
     * missing one is logged.
     */
    public boolean isReady(){
        if(null == mKeyStore) {
            onError(ErrorMessage.KEYSTORE_IS_NULL);
            return false;
        }
        if( null == mEncryptCipher ){
            onError(ErrorMessage.ENCRYPT_CIPHER_IS_NULL);
            return false;
        }
        if(!isSecretKeyReady()) {
            onError(ErrorMessage.SECRET_KEY_EMPTY);
            return false;
        }

        return true;
    }

    private boolean isSecretKeyReady(){
        return mSecretKey != null;
    }

    private void onError(String method, String desc){
        Log.e(TAG, method + " error: "+ desc);
    }

    private void onError(ErrorMessage errMsg){
        Log.e(TAG, "Error: "+errMsg.desc());
    }

    enum ErrorMessage{
        KEYSTORE_IS_NULL("Keystore init failed."),
        ENCRYPT_CIPHER_IS_NULL("Cipher of Encryption is null."),
        SECRET_KEY_EMPTY("AES SecretKey is not available."),
        ;

        private String mDesc;
        ErrorMessage( String desc ){
            mDesc=desc;
        }

        public String desc(){ return mDesc; }
    }
}
