/*
 * Holds one process-wide encryption controller, created by init according to platform level, and
 * forwards clear, refresh, verify, encrypt and decrypt to it. API 23 and later get the AES
 * controller; older platforms get the RSA controller. Any call made before init finds the Opt
 * empty and logs an error. In that case encrypt and decrypt return their input unchanged and the
 * other methods do nothing.
 */
package org.linphone.keystore_sys;

import android.content.Context;
import android.os.Build;

import org.linphone.keystore_sys.aes.UCAesController;
import org.linphone.keystore_sys.rsa.UCRsaController;
import org.linphone.newstyle.common.Opt;
import org.linphone.newstyle.util.Logger;

public class UCKeystoreSysManager {
    public static final String TAG = "[UCKeystoreSysManager]";
    /**
     * Starts empty, so every forwarding method is a logged no-op until init has run.
     */
    private static Opt<? extends _UCKeystoreController> smCryptCtrl = Opt.EMPTY;
    private static Context smCtx;

    public static void init(Context ctx){
        // The context must be stored before creation, because the RSA controller is constructed
        // with it.
        smCtx = ctx;
        createCryptCtrlBySDKVersion();
    }

    private static void createCryptCtrlBySDKVersion(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            createCryptCtrl(CryptMethod.AES);
        }else{
            createCryptCtrl(CryptMethod.RSA);
        }
    }

    private static void createCryptCtrl(CryptMethod cryptMethod){
        switch ( cryptMethod ){
            case RSA:
                smCryptCtrl = Opt.of(new UCRsaController(smCtx));
                break;

            case AES:
                smCryptCtrl = Opt.of(new UCAesController());
                break;

            default:
                smCryptCtrl = Opt.of(new UCRsaController(smCtx));
                break;
        }

        if(!smCryptCtrl.isNull()) {
            Logger.i(TAG," -------------------- Create Crypt Controller ---------------------");
            // For the AES controller, isSupported reports the self-test result recorded when the
            // controller was constructed.
            Logger.i(TAG," Method Name: " + smCryptCtrl.get().name());
            Logger.i(TAG," isSupported: " + smCryptCtrl.get().isSupported());
            Logger.i(TAG," -------------------- Create Crypt Controller ---------------------");
        }

    }

    private static void onCtrlNull(String method){
        onError(method, "Ctrl is null reference");
    }

    private static void onError(String method, String desc){
        Logger.e(TAG,
            "[" + (smCryptCtrl.isNull()? "" : smCryptCtrl.get().name()) + "]"
            + " , " + method + ": "+desc);
    }

    public static void clear(){
        if( smCryptCtrl.isNull() ){
            onCtrlNull("clear()");
            return;
        }
        smCryptCtrl.get().clear();
    }

    public static void refresh(){
        if( smCryptCtrl.isNull() ){
            onCtrlNull("refresh()");
            return;
        }
        smCryptCtrl.get().refresh();
    }

    /**
     * The controller's verify result is discarded, so this call only triggers the controller's own
     * logging.
     */
    public static void verify(String text){
        if( smCryptCtrl.isNull() ){
            onCtrlNull("verify()");
            return;
        }
        smCryptCtrl.get().verify(text);
    }

    /**
     * Without a controller, the plaintext itself is returned, not null.
     */
    public static String encrypt(String plainText){
        if( smCryptCtrl.isNull() ){
            onCtrlNull("encrypt()");
            return plainText;
        }

        return smCryptCtrl.get().encrypt(plainText);
    }

    public static String decrypt(String cipherText){
        if( smCryptCtrl.isNull() ){
            onCtrlNull("decrypt()");
            return cipherText;
        }

        return smCryptCtrl.get().decrypt(cipherText);
    }


    enum CryptMethod{
        AES,
        RSA,
    }
}
