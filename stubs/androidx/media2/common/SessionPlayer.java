// Stand-in for androidx.media2.common.SessionPlayer (media2 is not served by any registry): the abstract player a
// media session drives, with its result type, constants and callbacks notified through their executors.
package androidx.media2.common;

import androidx.core.util.Pair;
import androidx.media.AudioAttributesCompat;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class SessionPlayer implements Closeable {
    public static final int PLAYER_STATE_IDLE = 0;
    public static final int PLAYER_STATE_PAUSED = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_ERROR = 3;

    public static final int BUFFERING_STATE_UNKNOWN = 0;
    public static final int BUFFERING_STATE_BUFFERING_AND_PLAYABLE = 1;
    public static final int BUFFERING_STATE_BUFFERING_AND_STARVED = 2;
    public static final int BUFFERING_STATE_COMPLETE = 3;

    public static final int REPEAT_MODE_NONE = 0;
    public static final int REPEAT_MODE_ONE = 1;
    public static final int REPEAT_MODE_ALL = 2;
    public static final int REPEAT_MODE_GROUP = 3;

    public static final int SHUFFLE_MODE_NONE = 0;
    public static final int SHUFFLE_MODE_ALL = 1;
    public static final int SHUFFLE_MODE_GROUP = 2;

    public static final long UNKNOWN_TIME = Long.MIN_VALUE;
    public static final int INVALID_ITEM_INDEX = -1;

    private final List<Pair<PlayerCallback, Executor>> callbacks = new ArrayList<>();

    public abstract ListenableFuture<PlayerResult> play();
    public abstract ListenableFuture<PlayerResult> pause();
    public abstract ListenableFuture<PlayerResult> prepare();
    public abstract ListenableFuture<PlayerResult> seekTo(long position);
    public abstract ListenableFuture<PlayerResult> setPlaybackSpeed(float playbackSpeed);
    public abstract ListenableFuture<PlayerResult> setAudioAttributes(AudioAttributesCompat attributes);
    public abstract int getPlayerState();
    public abstract long getCurrentPosition();
    public abstract long getDuration();
    public abstract long getBufferedPosition();
    public abstract int getBufferingState();
    public abstract float getPlaybackSpeed();
    public abstract ListenableFuture<PlayerResult> setPlaylist(List<MediaItem> list, MediaMetadata metadata);
    public abstract AudioAttributesCompat getAudioAttributes();
    public abstract ListenableFuture<PlayerResult> setMediaItem(MediaItem item);
    public abstract ListenableFuture<PlayerResult> addPlaylistItem(int index, MediaItem item);
    public abstract ListenableFuture<PlayerResult> removePlaylistItem(int index);
    public abstract ListenableFuture<PlayerResult> replacePlaylistItem(int index, MediaItem item);
    public abstract ListenableFuture<PlayerResult> skipToPreviousPlaylistItem();
    public abstract ListenableFuture<PlayerResult> skipToNextPlaylistItem();
    public abstract ListenableFuture<PlayerResult> skipToPlaylistItem(int index);
    public abstract ListenableFuture<PlayerResult> updatePlaylistMetadata(MediaMetadata metadata);
    public abstract ListenableFuture<PlayerResult> setRepeatMode(int repeatMode);
    public abstract ListenableFuture<PlayerResult> setShuffleMode(int shuffleMode);
    public abstract List<MediaItem> getPlaylist();
    public abstract MediaMetadata getPlaylistMetadata();
    public abstract int getRepeatMode();
    public abstract int getShuffleMode();
    public abstract MediaItem getCurrentMediaItem();
    public abstract int getCurrentMediaItemIndex();
    public abstract int getPreviousMediaItemIndex();
    public abstract int getNextMediaItemIndex();

    /**
     * Unlike media2, which throws NullPointerException for a null executor or callback, this
     * stores either as given.
     */
    public final void registerPlayerCallback(Executor executor, PlayerCallback callback) {
        synchronized (callbacks) {
            for (Pair<PlayerCallback, Executor> pair : callbacks) {
                if (pair.first == callback) return;
            }
            callbacks.add(new Pair<>(callback, executor));
        }
    }

    /**
     * A null callback is accepted here, where media2 throws NullPointerException.
     */
    public final void unregisterPlayerCallback(PlayerCallback callback) {
        synchronized (callbacks) {
            callbacks.removeIf(pair -> pair.first == callback);
        }
    }

    /** A copy of the registered callbacks, each with the executor it must be called through. */
    protected final List<Pair<PlayerCallback, Executor>> getCallbacks() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    @Override
    public void close() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    public abstract static class PlayerCallback {
        public void onPlayerStateChanged(SessionPlayer player, int playerState) {}
        public void onCurrentMediaItemChanged(SessionPlayer player, MediaItem item) {}
        public void onSeekCompleted(SessionPlayer player, long position) {}
        public void onPlaylistChanged(SessionPlayer player, List<MediaItem> list, MediaMetadata metadata) {}
    }

    public static class PlayerResult {
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_INFO_SKIPPED = 1;
        public static final int RESULT_ERROR_UNKNOWN = -1;
        public static final int RESULT_ERROR_INVALID_STATE = -2;
        public static final int RESULT_ERROR_BAD_VALUE = -3;
        public static final int RESULT_ERROR_PERMISSION_DENIED = -4;
        public static final int RESULT_ERROR_IO = -5;
        public static final int RESULT_ERROR_NOT_SUPPORTED = -6;

        private final int resultCode;
        private final MediaItem item;
        private final long completionTime;

        public PlayerResult(int resultCode, MediaItem item) {
            this.resultCode = resultCode;
            this.item = item;
            this.completionTime = android.os.SystemClock.elapsedRealtime();
        }

        public int getResultCode() { return resultCode; }
        public MediaItem getMediaItem() { return item; }
        public long getCompletionTime() { return completionTime; }
    }
}
