/*
 * Wraps an RSA key pair in the Android Keystore behind the _UCKeystoreController interface.
 * Construction loads the store, creates the pair if the alias is absent, then runs a sample round
 * trip whose result isSupported returns. encrypt and decrypt each build a fresh Cipher and hand
 * their input back when the store is null or a step throws. clear deletes the entry and nulls the
 * store, so calls after it pass text through until refresh runs init again.
 */
package org.linphone.keystore_sys.rsa;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import org.linphone.keystore_sys._UCKeystoreController;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * The RSA backend for devices below API 23, where the Android Keystore holds no AES keys. An RSA
 * key pair is kept in the keystore under a fixed alias: encrypt uses its public key, decrypt its
 * private key. The round-trip check runs once at construction, and isSupported reports its result.
 * On any failure the input comes back unchanged, as with the AES backend.
 */
public class UCRsaController extends _UCKeystoreController {
    private static final String TAG = "[UCRsa]";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * The alias names both the keystore entry and the certificate subject; under a different alias
     * init would find no entry and generate a new pair, which cannot decrypt text made with the
     * old one.
     */
    private static final String ALIAS = "UC_RSA_ALIAS";
    /**
     * PKCS#1 v1.5 padding fits at most the modulus size in bytes minus 11 into one block, and
     * doFinal encrypts a single block, so longer UTF-8 input throws and encrypt returns it
     * unchanged.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final Context mCtx;
    private KeyStore mKeyStore;
    /**
     * Only init sets this, from the round trip in verify; clear resets it to false.
     */
    private boolean mIsValid = false;

    public UCRsaController(Context ctx){
        mCtx = ctx;
        init();
    }

    private void init(){
        try {
            mKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The AndroidKeyStore takes no stream or password, and the store must be loaded before
            // containsAlias or any other query.
            mKeyStore.load(null);
            // An existing key pair is reused, so earlier ciphertexts stay decryptable.
            if (!mKeyStore.containsAlias(ALIAS)) genKeyPair();
        } catch (Exception e) {
            onError("init()", e);
            // With the store null, encrypt and decrypt return their input untouched.
            mKeyStore = null;
        }
        mIsValid = verify();
    }

    @SuppressWarnings("deprecation")
    private void genKeyPair() throws Exception {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // KeyPairGeneratorSpec requires a validity range; the self-signed certificate runs from
        // now to thirty years ahead.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mCtx)
                .setAlias(ALIAS)
                .setSubject(new X500Principal("CN=" + ALIAS))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        // Generating through the AndroidKeyStore provider stores the pair under the alias, so the
        // returned KeyPair is not kept.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
        gen.initialize(spec);
        gen.generateKeyPair();
    }

    @Override
    public void clear(){
        try {
            if (null != mKeyStore) mKeyStore.deleteEntry(ALIAS);
        } catch (Exception e) {
            onError("clear()", e);
        }
        // Set to null even when deleteEntry threw, so later calls pass through until init runs
        // again.
        mKeyStore = null;
        mIsValid = false;
    }

    @Override
    public void refresh(){
        // Because clear deletes the entry first, init always generates a new pair here, and text
        // encrypted before refresh no longer decrypts.
        clear();
        init();
    }

    @Override
    public boolean verify(){
        // The current time in milliseconds serves as a throwaway sample text.
        return verify(System.currentTimeMillis() + "");
    }

    @Override
    public boolean verify(String plainText){
        // plainText must not be null, since equals is called on it. For "12345", encrypt yields
        // Base64 ciphertext, decrypt turns it back into "12345", and the result is true.
        boolean success = plainText.equals(decrypt(encrypt(plainText)));
        Log.i(TAG, "[verify], Success = " + success);
        return success;
    }

    @Override
    public boolean isSupported(){
        return mIsValid;
    }

    @Override
    public String encrypt(String plainText){
        if (plainText == null || plainText.isEmpty() || null == mKeyStore) return plainText;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The public key is read from the certificate stored with the entry, so no password is
            // needed to encrypt.
            cipher.init(Cipher.ENCRYPT_MODE, mKeyStore.getCertificate(ALIAS).getPublicKey());
            // Base64.DEFAULT may insert line breaks; decrypt decodes with the same flag, so the
            // two match.
            return Base64.encodeToString(
                cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (Exception e) {
            onError("encrypt()", e);
            return plainText;
        }
    }

    @Override
    public String decrypt(String cipherText){
        if (cipherText == null || cipherText.isEmpty() || null == mKeyStore) return cipherText;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The private key is fetched with a null password and cast to PrivateKey for the
            // decrypt mode.
            cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) mKeyStore.getKey(ALIAS, null));
            // Text that is not valid Base64, or was made with another key, throws here and is
            // handed back as it came.
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)),
                StandardCharsets.UTF_8);
        } catch (Exception e) {
            onError("decrypt()", e);
            return cipherText;
        }
    }

    @Override
    public String name(){
        return "UCRsa";
    }

    private void onError(String method, Exception e){
        Log.e(TAG, method + " error: " + e.getMessage());
    }
}
