// Stand-in for androidx.media2.session.MediaController (media2 is not served by any registry): connects in-process to
// the session its token names (binding the session service as the real one does) and forwards transport commands to
// the session's player and callback; reads the player state back from it.
package androidx.media2.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import androidx.media2.common.MediaItem;
import androidx.media2.common.MediaMetadata;
import androidx.media2.common.SessionPlayer;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import java.io.Closeable;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Function;

public class MediaController implements Closeable {
    private final Context context;
    private final SessionToken token;
    private final Executor callbackExecutor;
    private final ControllerCallback callback;
    final MediaSession.ControllerInfo controllerInfo;
    private MediaSession session;
    private boolean bound;
    private boolean closed;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) { getSession(); }
        @Override public void onServiceDisconnected(ComponentName name) { disconnect(); }
    };

    private final SessionPlayer.PlayerCallback playerCallback = new SessionPlayer.PlayerCallback() {
        @Override public void onPlayerStateChanged(SessionPlayer player, int playerState) {
            callback.onPlayerStateChanged(MediaController.this, playerState);
        }
        @Override public void onCurrentMediaItemChanged(SessionPlayer player, MediaItem item) {
            callback.onCurrentMediaItemChanged(MediaController.this, item);
        }
        @Override public void onSeekCompleted(SessionPlayer player, long position) {
            callback.onSeekCompleted(MediaController.this, position);
        }
        @Override public void onPlaylistChanged(SessionPlayer player, List<MediaItem> list, MediaMetadata metadata) {
            callback.onPlaylistChanged(MediaController.this, list, metadata);
        }
    };

    MediaController(Context context, SessionToken token, Bundle connectionHints, Executor callbackExecutor,
                    ControllerCallback callback) {
        this.context = context;
        this.token = token;
        this.callbackExecutor = callbackExecutor;
        this.callback = callback;
        this.controllerInfo = new MediaSession.ControllerInfo(context.getPackageName(), Process.myUid(), connectionHints);
        if (token.getComponent() != null) {
            Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.getComponent());
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        // Unlike media2, which connects asynchronously and reports success through the controller
        // callback, this looks the session up synchronously here and again on each later call, and
        // never reports a connection to the callback.
        getSession();
    }

    /** The connected session; connects on first use once the session (or its service) is up. */
    final synchronized MediaSession getSession() {
        if (closed) return null;
        if (session != null && session.isClosed()) disconnect();
        if (session == null) {
            session = token.resolve(controllerInfo);
            if (session != null && callback != null) {
                session.getPlayer().registerPlayerCallback(callbackExecutor, playerCallback);
            }
        }
        return session;
    }

    private synchronized void disconnect() {
        if (session == null) return;
        session.getPlayer().unregisterPlayerCallback(playerCallback);
        session = null;
        if (callback != null) callbackExecutor.execute(() -> callback.onDisconnected(this));
    }

    public boolean isConnected() { return getSession() != null; }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            disconnect();
            closed = true;
        }
        if (bound) context.unbindService(connection);
    }

    /**
     * Unlike media2, where the session first checks each command against the controller's allowed
     * commands and its callback's onCommandRequest, this calls the session's player directly.
     */
    private ListenableFuture<SessionResult> dispatch(Function<SessionPlayer, ListenableFuture<SessionPlayer.PlayerResult>> command) {
        MediaSession s = getSession();
        if (s == null) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED, null));
        }
        return Futures.transform(command.apply(s.getPlayer()),
                r -> new SessionResult(r.getResultCode(), null, r.getMediaItem()), MoreExecutors.directExecutor());
    }

    public ListenableFuture<SessionResult> play() { return dispatch(SessionPlayer::play); }
    public ListenableFuture<SessionResult> pause() { return dispatch(SessionPlayer::pause); }
    public ListenableFuture<SessionResult> prepare() { return dispatch(SessionPlayer::prepare); }
    public ListenableFuture<SessionResult> seekTo(long position) { return dispatch(p -> p.seekTo(position)); }
    public ListenableFuture<SessionResult> setPlaybackSpeed(float speed) { return dispatch(p -> p.setPlaybackSpeed(speed)); }
    public ListenableFuture<SessionResult> skipToNextPlaylistItem() { return dispatch(SessionPlayer::skipToNextPlaylistItem); }
    public ListenableFuture<SessionResult> skipToPreviousPlaylistItem() { return dispatch(SessionPlayer::skipToPreviousPlaylistItem); }
    public ListenableFuture<SessionResult> skipToPlaylistItem(int index) { return dispatch(p -> p.skipToPlaylistItem(index)); }
    public ListenableFuture<SessionResult> setRepeatMode(int repeatMode) { return dispatch(p -> p.setRepeatMode(repeatMode)); }
    public ListenableFuture<SessionResult> setShuffleMode(int shuffleMode) { return dispatch(p -> p.setShuffleMode(shuffleMode)); }

    /** Passed to the session callback's onSetMediaUri (playFromMediaId / playFromSearch URIs). */
    public ListenableFuture<SessionResult> setMediaUri(Uri uri, Bundle extras) {
        MediaSession s = getSession();
        if (s == null) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED, null));
        }
        return s.callOnExecutor(() -> new SessionResult(s.getCallback().onSetMediaUri(s, controllerInfo, uri, extras), null));
    }

    public int getPlayerState() { MediaSession s = getSession(); return s == null ? SessionPlayer.PLAYER_STATE_IDLE : s.getPlayer().getPlayerState(); }
    public int getBufferingState() { MediaSession s = getSession(); return s == null ? SessionPlayer.BUFFERING_STATE_UNKNOWN : s.getPlayer().getBufferingState(); }
    public long getCurrentPosition() { MediaSession s = getSession(); return s == null ? SessionPlayer.UNKNOWN_TIME : s.getPlayer().getCurrentPosition(); }
    public long getDuration() { MediaSession s = getSession(); return s == null ? SessionPlayer.UNKNOWN_TIME : s.getPlayer().getDuration(); }
    public long getBufferedPosition() { MediaSession s = getSession(); return s == null ? SessionPlayer.UNKNOWN_TIME : s.getPlayer().getBufferedPosition(); }
    public float getPlaybackSpeed() { MediaSession s = getSession(); return s == null ? 0f : s.getPlayer().getPlaybackSpeed(); }
    public MediaItem getCurrentMediaItem() { MediaSession s = getSession(); return s == null ? null : s.getPlayer().getCurrentMediaItem(); }
    public int getCurrentMediaItemIndex() { MediaSession s = getSession(); return s == null ? SessionPlayer.INVALID_ITEM_INDEX : s.getPlayer().getCurrentMediaItemIndex(); }
    public int getPreviousMediaItemIndex() { MediaSession s = getSession(); return s == null ? SessionPlayer.INVALID_ITEM_INDEX : s.getPlayer().getPreviousMediaItemIndex(); }
    public int getNextMediaItemIndex() { MediaSession s = getSession(); return s == null ? SessionPlayer.INVALID_ITEM_INDEX : s.getPlayer().getNextMediaItemIndex(); }
    public List<MediaItem> getPlaylist() { MediaSession s = getSession(); return s == null ? null : s.getPlayer().getPlaylist(); }
    public MediaMetadata getPlaylistMetadata() { MediaSession s = getSession(); return s == null ? null : s.getPlayer().getPlaylistMetadata(); }
    public int getRepeatMode() { MediaSession s = getSession(); return s == null ? SessionPlayer.REPEAT_MODE_NONE : s.getPlayer().getRepeatMode(); }
    public int getShuffleMode() { MediaSession s = getSession(); return s == null ? SessionPlayer.SHUFFLE_MODE_NONE : s.getPlayer().getShuffleMode(); }

    public abstract static class ControllerCallback {
        public void onDisconnected(MediaController controller) {}
        public void onPlayerStateChanged(MediaController controller, int state) {}
        public void onCurrentMediaItemChanged(MediaController controller, MediaItem item) {}
        public void onSeekCompleted(MediaController controller, long position) {}
        public void onPlaylistChanged(MediaController controller, List<MediaItem> list, MediaMetadata metadata) {}
    }

    public static final class Builder {
        private final Context context;
        private SessionToken token;
        private Bundle connectionHints;
        private Executor callbackExecutor;
        private ControllerCallback callback;

        public Builder(Context context) { this.context = context; }

        public Builder setSessionToken(SessionToken token) { this.token = token; return this; }
        public Builder setConnectionHints(Bundle connectionHints) { this.connectionHints = connectionHints; return this; }
        public Builder setControllerCallback(Executor executor, ControllerCallback callback) {
            this.callbackExecutor = executor;
            this.callback = callback;
            return this;
        }
        /**
         * Unlike media2, whose build throws IllegalArgumentException when no session token is set,
         * a missing token here fails with a NullPointerException when the constructor reads the
         * token's component.
         */
        public MediaController build() {
            return new MediaController(context, token, connectionHints, callbackExecutor, callback);
        }
    }
}
