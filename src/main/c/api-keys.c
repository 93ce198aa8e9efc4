/*
 * The native library api-keys: the app's server address and the names of its database nodes.
 * api() is the server's base URL, from the system property drateto.api, else this machine.
 * The node names are the ones the backend stand-in (stubs/backend) serves.
 */
#include <jni.h>

#define DEFAULT_API "http://127.0.0.1:8080/"

static jstring api(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "drateto.api"), (*env)->NewStringUTF(env, DEFAULT_API));
}

static jstring person(JNIEnv *env) { return (*env)->NewStringUTF(env, "Users"); }

static jstring daily(JNIEnv *env) { return (*env)->NewStringUTF(env, "Daily"); }

static jstring all(JNIEnv *env) { return (*env)->NewStringUTF(env, "Values"); }

#define KEY(activity, name) \
    JNIEXPORT jstring JNICALL Java_com_drateto_app_##activity##_##name(JNIEnv *env, jobject self) { \
        return name(env); \
    }

KEY(LoginActivity, person)
KEY(LoginActivity, api)
KEY(InviteActivity, person)
KEY(InputreferActivity, api)
KEY(InputreferActivity, person)
KEY(RedeemActivity, person)
KEY(RedeemActivity, daily)
KEY(RedeemGPActivity, person)
KEY(RedeemGPActivity, api)
KEY(RedeemPaytmActivity, person)
KEY(RedeemPaytmActivity, all)
KEY(RedeemPaytmActivity, api)
KEY(ScratchActivity, api)
KEY(SpinActivity, api)
KEY(HomeActivity, person)
