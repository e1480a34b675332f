// Stand-in for androidx.media2.session.MediaBrowser (media2 is not served by any registry): a controller that also
// browses a library session, calling its MediaLibrarySessionCallback on the session's callback executor.
package androidx.media2.session;

import android.content.Context;
import android.os.Bundle;
import androidx.media2.session.MediaLibraryService.LibraryParams;
import androidx.media2.session.MediaLibraryService.MediaLibrarySession;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.concurrent.Executor;

public class MediaBrowser extends MediaController {
    MediaBrowser(Context context, SessionToken token, Bundle connectionHints, Executor callbackExecutor,
                 BrowserCallback callback) {
        super(context, token, connectionHints, callbackExecutor, callback);
    }

    public ListenableFuture<LibraryResult> getLibraryRoot(LibraryParams params) {
        MediaSession s = getSession();
        if (!(s instanceof MediaLibrarySession)) return Futures.immediateFuture(failure(s));
        MediaLibrarySession ls = (MediaLibrarySession) s;
        return ls.callOnExecutor(() -> ls.getCallback().onGetLibraryRoot(ls, controllerInfo, params));
    }

    /**
     * Unlike media2, which throws IllegalArgumentException for an empty parentId, a negative page
     * or a pageSize below one, these arguments go straight to the session callback.
     */
    public ListenableFuture<LibraryResult> getChildren(String parentId, int page, int pageSize, LibraryParams params) {
        MediaSession s = getSession();
        if (!(s instanceof MediaLibrarySession)) return Futures.immediateFuture(failure(s));
        MediaLibrarySession ls = (MediaLibrarySession) s;
        return ls.callOnExecutor(() -> ls.getCallback().onGetChildren(ls, controllerInfo, parentId, page, pageSize, params));
    }

    private static LibraryResult failure(MediaSession s) {
        return new LibraryResult(s == null ? LibraryResult.RESULT_ERROR_SESSION_DISCONNECTED : LibraryResult.RESULT_ERROR_NOT_SUPPORTED);
    }

    public abstract static class BrowserCallback extends MediaController.ControllerCallback {}

    public static final class Builder {
        private final Context context;
        private SessionToken token;
        private Bundle connectionHints;
        private Executor callbackExecutor;
        private BrowserCallback callback;

        public Builder(Context context) { this.context = context; }

        public Builder setSessionToken(SessionToken token) { this.token = token; return this; }
        public Builder setConnectionHints(Bundle connectionHints) { this.connectionHints = connectionHints; return this; }
        public Builder setControllerCallback(Executor executor, BrowserCallback callback) {
            this.callbackExecutor = executor;
            this.callback = callback;
            return this;
        }
        public MediaBrowser build() {
            return new MediaBrowser(context, token, connectionHints, callbackExecutor, callback);
        }
    }
}
