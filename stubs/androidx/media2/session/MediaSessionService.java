// Stand-in for androidx.media2.session.MediaSessionService (media2 is not served by any registry): a Service that
// hands its session to connecting controllers; running services are kept by component for in-process controllers.
package androidx.media2.session;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MediaSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media2.session.MediaSessionService";

    private static final Map<ComponentName, MediaSessionService> RUNNING = new HashMap<>();
    private final List<MediaSession> sessions = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (RUNNING) {
            RUNNING.put(new ComponentName(this, getClass()), this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (RUNNING) {
            RUNNING.remove(new ComponentName(this, getClass()), this);
        }
        synchronized (sessions) {
            sessions.clear();
        }
    }

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    public final void addSession(MediaSession session) {
        synchronized (sessions) {
            if (!sessions.contains(session)) sessions.add(session);
        }
    }

    public final void removeSession(MediaSession session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    public final List<MediaSession> getSessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (SERVICE_INTERFACE.equals(action) || MediaLibraryService.SERVICE_INTERFACE.equals(action)) {
            // This bare Binder carries no session interface, so no remote controller can use it;
            // unlike media2, controllers in this process reach the session only through connect.
            return new Binder();
        }
        return null;
    }

    /** Connects a controller to the running service of this component: its onGetSession answer, or null. */
    static MediaSession connect(ComponentName component, MediaSession.ControllerInfo controllerInfo) {
        MediaSessionService service;
        synchronized (RUNNING) {
            service = RUNNING.get(component);
        }
        // Null until the service has been created in this process; nothing here starts or binds
        // it, as a media2 controller would.
        if (service == null) return null;
        MediaSession session = service.onGetSession(controllerInfo);
        if (session == null || session.isClosed()) return null;
        service.addSession(session);
        return session;
    }
}
