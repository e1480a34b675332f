// Stand-in for androidx.media2.session.SessionToken (media2 is not served by any registry): names a session service
// by its component, or one session directly; a controller resolves it to the session in this process.
package androidx.media2.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    private final ComponentName component;
    private final MediaSession session;

    public SessionToken(Context context, ComponentName serviceComponent) {
        this.component = serviceComponent;
        this.session = null;
    }

    SessionToken(MediaSession session) {
        this.component = null;
        this.session = session;
    }

    public String getPackageName() {
        return component != null ? component.getPackageName() : session.getContext().getPackageName();
    }

    public String getServiceName() {
        return component != null ? component.getClassName() : "";
    }

    ComponentName getComponent() { return component; }

    /** The live session this token names, asking the running service for it; null while there is none. */
    MediaSession resolve(MediaSession.ControllerInfo controllerInfo) {
        if (session != null) return session.isClosed() ? null : session;
        return MediaSessionService.connect(component, controllerInfo);
    }
}
