/*
 * Holds the bound AudioService and the connection the activity uses to bind it. When the
 * connection comes up, the service is stored, initialized and handed to native code. Then any
 * file-open request queued while disconnected is replayed. openExternalFile queues instead of
 * calling native code until connected, and only the latest queued file is kept.
 */
package me.tortalor.capricciopro;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtApplication;

public class MainApplication extends QtApplication {
    public AudioService mAudioService = null;
    public boolean isAudioServiceConnected = false;
    /**
     * Holds at most one file path, and a later request made before connection replaces an earlier
     * one.
     */
    public String pendingOpenExternalFile = null;
    
    public ServiceConnection AudioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mAudioService = ((AudioService.AudioServiceBinder)service).getService();
            MainApplication.this.isAudioServiceConnected = true;
            // The service is initialized and handed to native code before the queued file is
            // replayed, so native code already has the service when asked to open it.
            MainApplication.this.mAudioService.initService();

            audioServiceCreated(mAudioService);
            internalAudioServiceCreated();
        }

        public void onServiceDisconnected(ComponentName className) {
            MainApplication.this.isAudioServiceConnected = false;
            MainApplication.this.mAudioService = null;
        }
    };
    
    public void internalAudioServiceCreated() {
        if (pendingOpenExternalFile != null) {
            openExternalFile(pendingOpenExternalFile);
            pendingOpenExternalFile = null;
        }
    }
    
    public void openExternalFile(String file) {
        if (!isAudioServiceConnected) {
            pendingOpenExternalFile = file;
            return;
        }
        openExternalFileRequested(file);
    }

    private native static void audioServiceCreated(AudioService service);
    private native static void openExternalFileRequested(String file);

    public void handleOAuth2Response(String url) {
        Log.e("oauth2", "response received");
        OAuth2ResponseReceived(url);
    }

    private native static void OAuth2ResponseReceived(String url);
}
