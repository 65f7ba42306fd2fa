/*
 * Callback for progress as done and total counts, plus completion.
 */
package com.torvitix;

/** Callback interface */
public interface ProgressListener {

    void onProgress(int valueDone, int valueAll);

    void onDone();
}
