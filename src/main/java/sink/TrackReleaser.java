package sink;

import android.media.AudioTrack;
import android.os.Handler;

import app.audio.TaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.ReleaseSignal;

// Releases AudioTracks off the playback thread on one shared executor, which the last pending
// release shuts down.
public final class TrackReleaser {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;

    public static void release(AudioTrack audioTrack, Handler handler, ReleaseSignal signal) {
        // The lock covers both the executor field and the count.
        synchronized (releaseLock) {
            // Made again after the last release has shut the previous executor down and cleared
            // the field.
            if (releaseExecutor == null) {
                releaseExecutor = Executors.newSingleThreadExecutor();
            }
            // Counted before queuing, under the lock, so this release is pending before its task
            // can run.
            pendingReleaseCount++;
            releaseExecutor.execute(new TaskRunner(audioTrack, handler, signal, 3));
        }
    }
}
