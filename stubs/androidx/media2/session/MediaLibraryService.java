// Stand-in for androidx.media2.session.MediaLibraryService (media2 is not served by any registry): a session service
// whose library session answers browse requests through its MediaLibrarySessionCallback.
package androidx.media2.session;

import android.os.Bundle;
import androidx.media2.common.SessionPlayer;
import java.util.concurrent.Executor;

public abstract class MediaLibraryService extends MediaSessionService {
    public static final String SERVICE_INTERFACE = "androidx.media2.session.MediaLibraryService";

    @Override
    public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

    public static final class LibraryParams {
        private final Bundle extras;

        LibraryParams(Bundle extras) { this.extras = extras; }

        public Bundle getExtras() { return extras; }

        public static final class Builder {
            private Bundle extras;

            public Builder setExtras(Bundle extras) { this.extras = extras; return this; }
            public LibraryParams build() { return new LibraryParams(extras); }
        }
    }

    public static final class MediaLibrarySession extends MediaSession {
        MediaLibrarySession(MediaLibraryService service, String id, SessionPlayer player, Executor callbackExecutor,
                            MediaLibrarySessionCallback callback) {
            super(service, id, player, callbackExecutor, callback);
        }

        @Override
        MediaLibrarySessionCallback getCallback() { return (MediaLibrarySessionCallback) super.getCallback(); }

        public static class MediaLibrarySessionCallback extends MediaSession.SessionCallback {
            public LibraryResult onGetLibraryRoot(MediaLibrarySession session, MediaSession.ControllerInfo controller,
                                                  LibraryParams params) {
                return new LibraryResult(LibraryResult.RESULT_ERROR_NOT_SUPPORTED);
            }

            public LibraryResult onGetChildren(MediaLibrarySession session, MediaSession.ControllerInfo controller,
                                               String parentId, int page, int pageSize, LibraryParams params) {
                return new LibraryResult(LibraryResult.RESULT_ERROR_NOT_SUPPORTED);
            }
        }

        public static final class Builder {
            private final MediaLibraryService service;
            private final SessionPlayer player;
            private final Executor callbackExecutor;
            private final MediaLibrarySessionCallback callback;
            private String id = "";

            /**
             * A null service, player, executor or callback is accepted here without a check,
             * whereas media2's builder throws NullPointerException for them.
             */
            public Builder(MediaLibraryService service, SessionPlayer player, Executor callbackExecutor,
                           MediaLibrarySessionCallback callback) {
                this.service = service;
                this.player = player;
                this.callbackExecutor = callbackExecutor;
                this.callback = callback;
            }

            public Builder setId(String id) { this.id = id; return this; }
            /**
             * Builds without checking the id, unlike media2, which throws IllegalStateException
             * when a session with the same id already exists in the process.
             */
            public MediaLibrarySession build() {
                return new MediaLibrarySession(service, id, player, callbackExecutor, callback);
            }
        }
    }
}
