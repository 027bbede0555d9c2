/* native-lib: the AES key and IV of Utility's legacy encryption (Utility.getKey/getIV).
   Both are 16-byte values of this project's own. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_org_linphone_newstyle_util_Utility_getKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "u7Kc2Qx9Lm4Tz8Rb");
}

JNIEXPORT jstring JNICALL Java_org_linphone_newstyle_util_Utility_getIV(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "Hs3Wp6Yd1Fv5Jn0E");
}
