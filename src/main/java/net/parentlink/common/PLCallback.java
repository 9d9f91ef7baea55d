/*
 * Callback that receives a task's result; DownloadAndPlayAudioTask passes whether playback
 * completed.
 */
package net.parentlink.common;

public interface PLCallback<T, U> {
	void onPostExecute(T result);
}
