// Stand-in for androidx.media2.session.MediaSession (media2 is not served by any registry): a session built on a
// SessionPlayer and a callback; controllers in this process drive its player and call its callback on its executor.
package androidx.media2.session;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.media2.common.SessionPlayer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class MediaSession implements Closeable {
    private final Context context;
    private final String id;
    private final SessionPlayer player;
    private final Executor callbackExecutor;
    private final SessionCallback callback;
    private volatile boolean closed;

    MediaSession(Context context, String id, SessionPlayer player, Executor callbackExecutor, SessionCallback callback) {
        this.context = context;
        this.id = id;
        this.player = player;
        this.callbackExecutor = callbackExecutor != null ? callbackExecutor : ContextCompat.getMainExecutor(context);
        this.callback = callback != null ? callback : new SessionCallback() {};
    }

    public SessionPlayer getPlayer() { return player; }
    public String getId() { return id; }
    public SessionToken getToken() { return new SessionToken(this); }
    public boolean isClosed() { return closed; }
    Context getContext() { return context; }
    SessionCallback getCallback() { return callback; }

    /**
     * This close only sets the flag, whereas media2's close also releases the session, disconnects
     * its controllers and frees its id for reuse.
     */
    @Override
    public void close() { closed = true; }

    /** Runs a call to the session callback on the callback executor. */
    <T> ListenableFuture<T> callOnExecutor(Callable<T> call) {
        SettableFuture<T> future = SettableFuture.create();
        callbackExecutor.execute(() -> {
            try {
                future.set(call.call());
            } catch (Throwable t) {
                future.setException(t);
            }
        });
        return future;
    }

    public static final class ControllerInfo {
        private final String packageName;
        private final int uid;
        private final Bundle connectionHints;

        ControllerInfo(String packageName, int uid, Bundle connectionHints) {
            this.packageName = packageName;
            this.uid = uid;
            this.connectionHints = connectionHints != null ? connectionHints : new Bundle();
        }

        public String getPackageName() { return packageName; }
        public int getUid() { return uid; }
        public Bundle getConnectionHints() { return connectionHints; }
    }

    public abstract static class SessionCallback {
        public int onSetMediaUri(MediaSession session, ControllerInfo controller, Uri uri, Bundle extras) {
            return SessionResult.RESULT_ERROR_NOT_SUPPORTED;
        }
    }

    public static final class Builder {
        private final Context context;
        private final SessionPlayer player;
        private String id = "";
        private Executor callbackExecutor;
        private SessionCallback callback;

        /**
         * A null context or player is accepted here, and so are a null executor or callback in
         * setSessionCallback, whereas media2's builder throws NullPointerException for each.
         */
        public Builder(Context context, SessionPlayer player) {
            this.context = context;
            this.player = player;
        }

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setSessionCallback(Executor executor, SessionCallback callback) {
            this.callbackExecutor = executor;
            this.callback = callback;
            return this;
        }
        /**
         * No check that the id is unique, unlike media2, which throws IllegalStateException for an
         * id already in use in the process.
         */
        public MediaSession build() { return new MediaSession(context, id, player, callbackExecutor, callback); }
    }
}
