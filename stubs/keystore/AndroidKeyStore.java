/*
 * A JCA provider whose KeyStore and AES KeyGenerator share one static alias-to-key map. Each
 * generated key is put under its spec's alias, replacing any earlier key of that alias, and every
 * Store instance reads, lists and deletes entries of that same map.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the device's Android keystore, the "AndroidKeyStore" JCA provider of the Android
 * framework, which a JVM host lacks. It offers the KeyStore and the AES KeyGenerator (taking a
 * KeyGenParameterSpec); the keys made through it are plain AES keys, kept by alias in memory for
 * the life of the process, so ordinary ciphers encrypt with them. install() registers it.
 */
public final class AndroidKeyStore extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        // The device provider also registers RSA and EC key pair generators, but only AES key
        // generation is offered here.
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /**
     * Registers the provider, replacing one that another class loader (a test sandbox) registered.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() == AndroidKeyStore.class) return;
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStore());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        // The device keystore hands its entries out without a password.
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Key key = KEYS.get(alias);
            return key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) key) : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec mSpec;
        private SecureRandom mRandom;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            mSpec = (KeyGenParameterSpec) params;
            mRandom = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (mSpec == null) throw new IllegalStateException("Not initialized");
            // An unset size (-1) gives the keystore's default of 128 bits.
            byte[] bytes = new byte[(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 128) / 8];
            mRandom.nextBytes(bytes);
            // Unlike a device keystore key, whose getEncoded gives null, this key exposes its raw
            // bytes.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(mSpec.getKeystoreAlias(), key);
            return key;
        }
    }
}
