/*
 * Callback interface that Android.setCrashCallback accepts, taking a crash type, exception text
 * and a log.
 */
package android;

public interface CrashListener {
    void onCrash(String crashType, String exception, String crashLog);
}
