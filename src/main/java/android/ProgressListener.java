/*
 * Callback interface that Android.setProgressListener accepts, receiving one task string per call.
 */
package android;

public interface ProgressListener {
    void onProgress(String task);
}
