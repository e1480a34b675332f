/*
 * Connects a native audio player to Android's playback services: audio focus, a foreground
 * notification with transport buttons, lock-screen and media-button control, device volume,
 * headphone unplug and phone calls. A client binds, gets this instance through AudioServiceBinder
 * and calls initService once; it then calls the before/after hooks around each play, pause and
 * stop, and destroyService at the end. System events arrive through the receivers, observer,
 * listener and session callbacks at the bottom and are passed on to native static handle* methods.
 * The isPausedBy* flags hold the cause of the current pause between those events and the hooks,
 * and the currentStream* fields feed the reported session position and speed.
 */
package me.tortalor.capricciopro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * onCreate only resets state; audio focus, notification, receivers and the media session are all
 * set up later by initService.
 */
public class AudioService extends Service {
    /**
     * Returned from onBind; the client casts it to AudioServiceBinder and calls getService to
     * reach this instance directly.
     */
    private final IBinder mBinder = new AudioServiceBinder();
    private AudioManager am;

    /**
     * Values accepted by showNotification and updateLockScreenPlaybackState. Any value other than
     * PLAYING shows the play icon in the notification, and a value outside these three changes
     * nothing on the lock screen.
     */
    public static final int PLAYBACKSTATE_STOPPED = 0;
    public static final int PLAYBACKSTATE_PAUSED = 1;
    public static final int PLAYBACKSTATE_PLAYING = 2;

    /**
     * Actions for the notification buttons' broadcasts. All four PendingIntents use request code
     * 0, and only the different actions keep them from matching and replacing one another.
     */
    public static final String notiPlayPauseButtonAction = "me.tortalor.capricciopro.AudioService.notiPlayPauseButtonAction";
    public static final String notiNextButtonAction = "me.tortalor.capricciopro.AudioService.notiNextButtonAction";
    public static final String notiPrevButtonAction = "me.tortalor.capricciopro.AudioService.notiPrevButtonAction";
    public static final String notiCloseButtonAction = "me.tortalor.capricciopro.AudioService.notiCloseButtonAction";

    private Handler mainHandler;
    /**
     * Why playback is paused. beforePause, beforeStop, afterPlay and afterAcceptNoisy clear all
     * three, so a user pause is never taken for an interruption. isPausedByRouteChange is set by
     * afterAcceptPhoneRing and checked when a call ends. isPausedByAudioFocus makes beforePlay
     * skip the focus request and afterStop skip giving focus up.
     */
    public boolean isPausedByRouteChange, isPausedByAudioInterrupt, isPausedByAudioFocus;

    /**
     * Passed to every startForeground call, so each rebuilt notification replaces the one already
     * shown.
     */
    private int notificationID = 44992929;
    /**
     * Registered as a channel on Android O and later in initService and set on the builder in
     * showNotification; both must use this same id.
     */
    private String notificationChannelID = "capriccio_notification_player";
    private PendingIntent notificationIntent;
    private NotificationManager notificationManager;
    /**
     * Rebuilt by each showNotification. The built notification holds these same objects, so
     * afterPlay, afterPause and afterStop only change the button icon here and then post the
     * notification again.
     */
    private RemoteViews notificationRemoteViews, notificationBigRemoteViews;
    private Notification notification;
    private NotificationCompat.Builder notificationCompatBuilder;
    /**
     * Only one builder is created, chosen by API level in initService: Notification.Builder from
     * Lollipop and NotificationCompat.Builder below it.
     */
    private Notification.Builder notificationBuilder;

    /**
     * Holds a MediaSession from API 21 and stays null below it; each use casts it after an
     * API-level check.
     */
    private Object mediaSession;

    /**
     * Created only below Lollipop; updateLockScreenPlaybackState returns early while it is null.
     */
    private RemoteControlClient lockScreenControlClient;
    /**
     * Names the static RemoteControlReceiver. It is the target both for media-button registration
     * and for the lock-screen PendingIntent.
     */
    private ComponentName remoteControlResponder;

    /**
     * The position is in seconds: the session reports it times 1000 as milliseconds, so 12.5
     * becomes 12500. currentSpeed is a percentage, so 100 is normal speed and 150 is reported as a
     * rate of 1.5.
     */
    public double currentStreamPosition, currentStreamLength, currentStreamStartOffset, currentStreamEndOffset;
    public int currentSpeed;

    /**
     * Lets an in-process client reach the service object itself and call its public methods.
     */
    public class AudioServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this Handler posts to the main looper;
        // showNotification and the stream-end hooks use it to move work there.
        mainHandler = new Handler();

        isPausedByRouteChange = false;
        isPausedByAudioInterrupt = false;
        isPausedByAudioFocus = false;

        currentStreamPosition = 0;
        currentStreamLength = 0;
        currentStreamStartOffset = 0;
        currentStreamEndOffset = 0;
        // 100 percent, so a play before any updateCurrentStreamInfo call reports a rate of 1.0.
        currentSpeed = 100;
    }

    /**
     * Sets am, the notification builders and the media session or remote-control client. All the
     * before/after hooks use these fields, so initService must run once before any of them is
     * called.
     */
    public void initService() {

        // Below KitKat the volume-change broadcast is used. From KitKat the whole Settings.System
        // table is watched, descendants included, so any system setting change reaches
        // handleDeviceVolumeChanged. destroyService takes the same branch to undo this.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            IntentFilter volumeFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(volumeReceiver, volumeFilter);
        }
        else {
            getApplicationContext().getContentResolver().registerContentObserver( android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
        }

        am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        remoteControlResponder = new ComponentName(getPackageName(),RemoteControlReceiver.class.getName());

        Intent mainIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP and
        // SINGLE_TOP bring back a running MainActivity instead of stacking another one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier PendingIntent that has the same
        // request code.
        notificationIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            notificationBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.statusbar_logo);
            notificationBuilder.setContentIntent(notificationIntent);

        } else {

            notificationCompatBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.statusbar_logo);
            notificationCompatBuilder.setContentIntent(notificationIntent);

        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel must exist before a notification with its id is posted on O and later. It
        // has low importance and no lights, vibration, sound or badge.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(notificationChannelID, "Notification Player", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Runs inline, not posted, so the notification is built and the service is in the
        // foreground before initService goes on. Null album art selects the default image.
        showNotification(false, 0, "Capriccio", "Ultimate Music Station", null);

        IntentFilter audioStreamFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // ACTION_AUDIO_BECOMING_NOISY fires when output falls back from a headset to the speaker.
        registerReceiver(NoisyAudioStreamReceiver, audioStreamFilter);
        // Any failure, such as a missing permission, is swallowed, and playback then runs without
        // call handling.
        try { ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); } catch (Exception e) { }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each callback forwards to the matching native handler inline (usePost false), with
            // no posting to the main handler.
            MediaSession mediaSession2 = new MediaSession(getApplicationContext(), "Capriccio");
            mediaSession2.setCallback(new MediaSession.Callback()
            {
                @Override
                public void onPlay()
                {
                    handlePlay(false);
                }

                @Override
                public void onPause()
                {
                    handlePause(false);
                }

                @Override
                public void onStop()
                {
                    handleStop(false);
                }

                @Override
                public void onSkipToPrevious()
                {
                    handlePlayPrev(false);
                }

                @Override
                public void onSkipToNext()
                {
                    handlePlayNext(false);
                }
            });
            // These flags are needed for the session to get hardware media buttons and
            // transport-control commands.
            mediaSession2.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // The first state is paused at the current position with speed 0. The advertised
            // actions decide which controls the system offers.
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                    )
                    .setState(PlaybackState.STATE_PAUSED,(long)(currentStreamPosition * 1000), (float)0.0);
            mediaSession2.setPlaybackState(stateBuilder.build());
            // Only an active session gets media-button events, so it stays active through pause
            // and stop too.
            mediaSession2.setActive(true);

            mediaSession = mediaSession2;

        } else {
            // Below Lollipop, RemoteControlReceiver re-sends media-button key-ups with this
            // action, and this receiver passes them to the native handlers.
            IntentFilter remoteControlRealFilter = new IntentFilter("me.tortalor.capricciopro.AudioService.RemoteControlRealReceiver");
            registerReceiver(RemoteControlRealReceiver, remoteControlRealFilter);
            try {
                // Exceptions are ignored. beforePlay registers again on every play, and
                // AUDIOFOCUS_LOSS unregisters.
                am.registerMediaButtonEventReceiver(remoteControlResponder);
            } catch (Exception e) { }

            Intent lockscreenReceiveIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            lockscreenReceiveIntent.setComponent(remoteControlResponder);
            // The RemoteControlClient sends lock-screen button presses as ACTION_MEDIA_BUTTON to
            // RemoteControlReceiver through this PendingIntent.
            PendingIntent pendingReceiveIntent = PendingIntent.getBroadcast(getApplicationContext(),0,lockscreenReceiveIntent,0);

            lockScreenControlClient = new RemoteControlClient(pendingReceiveIntent);
            // Sets which lock-screen controls are shown; key codes outside these flags are not
            // offered there.
            lockScreenControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                    RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD);
            try {
                am.registerRemoteControlClient(lockScreenControlClient);
            } catch (Exception e) { }
        }
    }

    /**
     * Undoes initService. The volume and noisy unregister calls are not guarded, so this must
     * follow a single initService call or unregisterReceiver throws IllegalArgumentException.
     */
    public void destroyService() {

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) unregisterReceiver(volumeReceiver);
        else getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);

        unregisterReceiver(NoisyAudioStreamReceiver);
        try { ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE); } catch (Exception e) { }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                MediaSession mediaSession2 = (MediaSession) mediaSession;
                // Before release the session is reported stopped with STOP as the only action, so
                // system controls no longer offer play.
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_STOP)
                        .setState(PlaybackState.STATE_STOPPED,0,(float)0.0);
                mediaSession2.setPlaybackState(stateBuilder.build());
                mediaSession2.setActive(false);
                mediaSession2.release();
            } catch (Exception e) { }
        }
        else {
            // Each unregister is caught separately, so one failure does not stop the rest.
            try {
                unregisterReceiver(RemoteControlRealReceiver);
            } catch (Exception e) { }
            try {
                am.unregisterMediaButtonEventReceiver(remoteControlResponder);
            } catch (Exception e) { }
            try {
                am.unregisterRemoteControlClient(lockScreenControlClient);
            } catch (Exception e) { }
        }

        // true also removes the player notification.
        stopForeground(true);
    }

    /**
     * Only stores the values. beforePlay, afterPause and afterStop read them, so call this first
     * to report a current position and speed.
     */
    public void updateCurrentStreamInfo(double currentStreamPosition_, double currentStreamLength_, double currentStreamStartOffset_, double currentStreamEndOffset_, int currentSpeed_) {
        currentStreamPosition = currentStreamPosition_;
        currentStreamLength = currentStreamLength_;
        currentStreamStartOffset = currentStreamStartOffset_;
        currentStreamEndOffset = currentStreamEndOffset_;
        currentSpeed = currentSpeed_;
    }

    public void beforePlay() {
        // If the pause came from a temporary focus loss, focus was never given up, so no new
        // request is made. If the request is refused, the method logs and returns before the
        // session or media-button state changes, and the void return gives the caller no sign of
        // it.
        if(!isPausedByAudioFocus) {
            int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("AudioService", String.format("Get Audio Focus Error: %d", result));
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaSession mediaSession2 = (MediaSession) mediaSession;
            // Reports playing at the current position and speed: position 3.2 s becomes 3200 ms
            // and currentSpeed 125 becomes rate 1.25f.
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                    )
                    .setState(PlaybackState.STATE_PLAYING,(long)(currentStreamPosition * 1000), currentSpeed/(float)100.0);
            mediaSession2.setPlaybackState(stateBuilder.build());
            mediaSession2.setActive(true);
        } else {
            try {
                // Registered again on each play because AUDIOFOCUS_LOSS unregisters the
                // media-button receiver.
                am.registerMediaButtonEventReceiver(remoteControlResponder);
                Log.e("AudioService", "remoteControl: registered");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void afterPlay() {
        // Each RemoteViews is null on API levels that don't use it (the small one on Jelly Bean to
        // KitKat, the big one below Jelly Bean), so each is checked.
        if(notificationRemoteViews != null) {
            notificationRemoteViews.setImageViewResource(R.id.noti1PlayPauseButton, R.drawable.android_noti_button_pause);
        }
        if(notificationBigRemoteViews != null) {
            notificationBigRemoteViews.setImageViewResource(R.id.noti1PlayPauseButton, R.drawable.android_noti_button_pause);
        }
        // Posts the changed notification again under the same id. notification is null until
        // showNotification has built one, which initService does.
        startForeground(notificationID, notification);

        // Playback has resumed, so no earlier pause cause remains.
        isPausedByRouteChange = false;
        isPausedByAudioInterrupt = false;
        isPausedByAudioFocus = false;
    }

    /**
     * Clearing the flags marks this as a user pause, so a later call end or focus gain does not
     * treat it as an interruption.
     */
    public void beforePause() {
        isPausedByRouteChange = false;
        isPausedByAudioInterrupt = false;
        isPausedByAudioFocus = false;
    }

    /**
     * Focus is kept while paused; only afterStop and AUDIOFOCUS_LOSS give it up.
     */
    public void afterPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaSession mediaSession2 = (MediaSession) mediaSession;
            // Speed 0 with the position kept lets system controls show a frozen position.
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                    )
                    .setState(PlaybackState.STATE_PAUSED,(long)(currentStreamPosition * 1000), (float)0.0);
            mediaSession2.setPlaybackState(stateBuilder.build());
            mediaSession2.setActive(true);
        }

        if(notificationRemoteViews != null) {
            notificationRemoteViews.setImageViewResource(R.id.noti1PlayPauseButton, R.drawable.android_noti_button_play);
        }
        if(notificationBigRemoteViews != null) {
            notificationBigRemoteViews.setImageViewResource(R.id.noti1PlayPauseButton, R.drawable.android_noti_button_play);
        }
        startForeground(notificationID, notification);
    }

    public void beforeStop() {
        isPausedByRouteChange = false;
        isPausedByAudioInterrupt = false;
        isPausedByAudioFocus = false;
    }

    public void afterStop() {
        // If beforeStop ran first the flag is already false, so focus is given up.
        if(!isPausedByAudioFocus) am.abandonAudioFocus(afChangeListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaSession mediaSession2 = (MediaSession) mediaSession;
            // Reported as paused, not stopped, at the current position, so the session stays
            // active and still offers play.
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                    )
                    .setState(PlaybackState.STATE_PAUSED,(long)(currentStreamPosition * 1000), (float)0.0);
            mediaSession2.setPlaybackState(stateBuilder.build());
            mediaSession2.setActive(true);
        }

        if(notificationRemoteViews != null) {
            notificationRemoteViews.setImageViewResource(R.id.noti1PlayPauseButton, R.drawable.android_noti_button_play);
        }
        if(notificationBigRemoteViews != null) {
            notificationBigRemoteViews.setImageViewResource(R.id.noti1PlayPauseButton, R.drawable.android_noti_button_play);
        }
        startForeground(notificationID, notification);
    }

    /**
     * Posts to the main handler, so handleCurrentStreamEnd runs on the main thread whatever thread
     * calls this.
     */
    public void afterCurrentStreamEnd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCurrentStreamEnd();
            }
        });
    }

    /**
     * Posts to the main handler, so handleCurrentStreamABRepeat runs on the main thread for any
     * caller thread.
     */
    public void afterCurrentStreamABRepeat() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCurrentStreamABRepeat();
            }
        });
    }

    /**
     * Returns a ratio from 0 to 1 of the music stream: volume 7 with maximum 15 gives about 0.467.
     */
    public double getDeviceVolume() {
        double audioVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        double audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return audioVolume / audioMaxVolume;
    }

    public void setDeviceVolume(double volumeRatio) {
        // The product is cut toward zero: maximum 15 times 0.5 is 7.5, which sets 7. Flags 0 means
        // no system volume UI is shown. volumeRatio is not clamped here; it is expected to be 0 to
        // 1.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, new Double(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumeRatio).intValue(), 0);
    }

    public void setDeviceVolumeUp() {
        int audioVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The step is 1 plus a twenty-fifth of the maximum in integer math: maximum 15 gives step
        // 1 and maximum 100 gives step 5. The result is capped at the maximum.
        int newVolume = audioVolume + 1 + audioMaxVolume / 25;
        if(newVolume > audioMaxVolume) newVolume = audioMaxVolume;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
    }

    public void setDeviceVolumeDown() {
        int audioVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Same step as setDeviceVolumeUp, taken away and floored at 0.
        int newVolume = audioVolume - 1 - audioMaxVolume / 25;
        if(newVolume < 0) newVolume = 0;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
    }

    /**
     * Clearing every flag makes an unplug pause count as a user pause, so nothing resumes it
     * automatically.
     */
    public void afterAcceptNoisy() {
        isPausedByRouteChange = false;
        isPausedByAudioInterrupt = false;
        isPausedByAudioFocus = false;
    }

    /**
     * Marks the pause as call-caused through isPausedByRouteChange. phoneStateListener checks that
     * flag on CALL_STATE_IDLE before calling handlePhoneIdle.
     */
    public void afterAcceptPhoneRing() {
        isPausedByRouteChange = true;
        isPausedByAudioInterrupt = false;
        isPausedByAudioFocus = false;
    }

    public void afterAcceptPhoneIdle() {
        // Clears only when the pause was call-caused; otherwise the flags are left as they are.
        if(isPausedByRouteChange) {
            isPausedByRouteChange = false;
            isPausedByAudioInterrupt = false;
            isPausedByAudioFocus = false;
        }
    }

    /**
     * The before hook sets only the focus flag. The after hook sets it and clears the others, so
     * focus is then the only recorded cause and reaches handleAudioFocusGain when focus returns.
     */
    public void beforeAcceptAudioFocusLossTransient() {
       isPausedByAudioFocus = true;
    }
    public void afterAcceptAudioFocusLossTransient() {
        isPausedByRouteChange = false;
        isPausedByAudioInterrupt = false;
        isPausedByAudioFocus = true;
    }
    public void afterAcceptAudioFocusGainByPlay() {
        isPausedByRouteChange = false;
        isPausedByAudioInterrupt = false;
        isPausedByAudioFocus = false;
    }

    /**
     * Builds new RemoteViews, wires the four buttons, sets text and album art, builds the
     * notification and makes the service foreground with it. usePost true runs this on the main
     * handler; false runs it on the caller's thread. Any exception is logged and leaves the
     * previous notification in place.
     */
    public void showNotification(boolean usePost, final int playbackState, final String title, final String text, final Bitmap AlbumArtBitmap) {

        Runnable UIFunction = new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<RemoteViews> remoteViews = new ArrayList<>();

                    // The small layout is used below Jelly Bean and from Lollipop; the big layout
                    // from Jelly Bean. On Jelly Bean to KitKat only the big one is built, so
                    // notificationRemoteViews is never set there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notificationRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_player_ics);
                        remoteViews.add(notificationRemoteViews);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationBigRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_player_default);
                        remoteViews.add(notificationBigRemoteViews);
                    }

                    for(RemoteViews rv : remoteViews) {
                        Intent playPauseIntent = new Intent(notiPlayPauseButtonAction);
                        // Built new for each view; the request code and flag are shared, but the
                        // action string keeps this PendingIntent apart from the other buttons'.
                        PendingIntent pendingPlayPauseIntent = PendingIntent.getBroadcast(AudioService.this, 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        rv.setOnClickPendingIntent(R.id.noti1PlayPauseButton, pendingPlayPauseIntent);
                        if (playbackState == PLAYBACKSTATE_PLAYING) {
                            rv.setImageViewResource(R.id.noti1PlayPauseButton, R.drawable.android_noti_button_pause);
                        } else {
                            rv.setImageViewResource(R.id.noti1PlayPauseButton, R.drawable.android_noti_button_play);
                        }

                        Intent prevIntent = new Intent(notiPrevButtonAction);
                        PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(AudioService.this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        rv.setOnClickPendingIntent(R.id.noti1PrevButton, pendingPrevIntent);

                        Intent nextIntent = new Intent(notiNextButtonAction);
                        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(AudioService.this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        rv.setOnClickPendingIntent(R.id.noti1NextButton, pendingNextIntent);

                        Intent closeIntent = new Intent(notiCloseButtonAction);
                        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(AudioService.this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        rv.setOnClickPendingIntent(R.id.noti1CloseButton, pendingCloseIntent);

                        // A null title or text leaves the layout's text unchanged in that view,
                        // while the builder below still gets the null.
                        if (title != null) rv.setTextViewText(R.id.noti1MainTextView, title);
                        if (text != null) rv.setTextViewText(R.id.noti1SubTextView, text);

                        boolean isAlbumArtDone = false;

                        if (AlbumArtBitmap != null) {
                            rv.setImageViewBitmap(R.id.noti1AlbumArtImageView, AlbumArtBitmap);
                            isAlbumArtDone = true;
                        }

                        // With no bitmap the default art resource is set.
                        if (!isAlbumArtDone) {
                            rv.setImageViewResource(R.id.noti1AlbumArtImageView, R.drawable.albumart_default);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // A null ticker and a when of 0 let updates replace the notification
                        // without a ticker line or a new timestamp. Public visibility shows the
                        // controls in full on the lock screen.
                        notificationBuilder.setContentTitle(title).setContentText(text).setTicker(null).setWhen(0);
                        notificationBuilder.setColor(Color.rgb(17, 17, 17));
                        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            notificationBuilder.setChannelId(notificationChannelID);
                        }

                        notification = notificationBuilder.build();
                    } else {
                        notificationCompatBuilder.setContentTitle(title).setContentText(text).setTicker(null).setWhen(0);
                        notification = notificationCompatBuilder.build();
                    }

                    // Together these keep the user from swiping the player away.
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;

                    // Views are attached by API level: only contentView below Jelly Bean, only
                    // bigContentView up to KitKat, where the builder's default view is the
                    // collapsed one, and both from Lollipop. Below O, maximum priority is set
                    // here; on O and later the channel's importance is used instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        notification.contentView = notificationRemoteViews;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        notification.bigContentView = notificationBigRemoteViews;
                        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            notification.priority = Notification.PRIORITY_MAX;
                        }
                    } else {
                        notification.contentView = notificationRemoteViews;
                        notification.bigContentView = notificationBigRemoteViews;
                        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            notification.priority = Notification.PRIORITY_MAX;
                        }
                    }

                    // Uses the same id as the other hooks, so this replaces the visible
                    // notification and keeps the service in the foreground.
                    startForeground(notificationID, notification);
                } catch(Exception e) {
                    Log.e("AudioService", "showNotification: exception");
                    e.printStackTrace();
                }
            }
        };
        if(usePost) mainHandler.post(UIFunction);
        else UIFunction.run();
    }

    /**
     * Arguments must not be null, because each one is compared with equals. An empty string leaves
     * its field out. Below Lollipop the editor clears earlier metadata first, and from Lollipop a
     * new MediaMetadata replaces the old one. In both cases a field left out is gone rather than
     * kept.
     */
    public void updateLockScreenInfo(String title, String artist, String album) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if(lockScreenControlClient != null) {
                RemoteControlClient.MetadataEditor data = lockScreenControlClient.editMetadata(true);
                if (!title.equals("")) data.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                if (!artist.equals("")) {
                    data.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
                    // The older lock-screen API also gets the artist as album artist; the
                    // MediaSession branch sets only ARTIST.
                    data.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist);
                }
                if (!album.equals("")) data.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
                data.apply();
            }
        } else if(mediaSession != null) {
            MediaMetadata.Builder data = new MediaMetadata.Builder();
            if (!title.equals("")) data.putString(MediaMetadata.METADATA_KEY_TITLE, title);
            if (!artist.equals("")) data.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
            if (!album.equals("")) data.putString(MediaMetadata.METADATA_KEY_ALBUM, album);
            MediaMetadata m = data.build();
            ((MediaSession) mediaSession).setMetadata(m);
        }

        // Sends the metachanged broadcast to any app that listens for it, with each extra only
        // when its value is not empty.
        Intent i = new Intent("com.android.music.metachanged");
        if(!title.equals("")) i.putExtra("track", title);
        if(!artist.equals("")) i.putExtra("artist", artist);
        if(!album.equals("")) i.putExtra("album", album);
        sendBroadcast(i);
    }

    /**
     * Used only below Lollipop, with a client. From Lollipop the session's state is set in the
     * before/after hooks instead.
     */
    public void updateLockScreenPlaybackState(int playbackState) {
        if (lockScreenControlClient == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return;

        if (playbackState == PLAYBACKSTATE_PLAYING)
            lockScreenControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        else if (playbackState == PLAYBACKSTATE_PAUSED)
            lockScreenControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        else if (playbackState == PLAYBACKSTATE_STOPPED)
            lockScreenControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    /**
     * Declared native, so each call enters native code through JNI, and the native side must be
     * loaded before any event arrives or the call throws UnsatisfiedLinkError. The usePost
     * argument is passed through as given.
     */
    private native static void handleDeviceVolumeChanged();
    private native static void handleCurrentStreamEnd();
    private native static void handleCurrentStreamABRepeat();
    public native static void handleSeekForward();
    public native static void handleSeekBackward();
    public native static void handlePlay(boolean usePost);
    public native static void handlePause(boolean usePost);
    public native static void handlePlayPause(boolean usePost);
    public native static void handlePlayNext(boolean usePost);
    public native static void handlePlayPrev(boolean usePost);
    public native static void handleStop(boolean usePost);
    private native static void handleBecomingNoisy();
    private native static void handlePhoneRing();
    private native static void handlePhoneIdle();
    private native static void handleAudioFocusLossTransient();
    private native static void handleAudioFocusLossTransientCanDuck();
    private native static void handleAudioFocusGain(boolean isPausedByAudioFocus);

    /**
     * Built when the field is set up, on the main thread, so onChange runs there. The one-argument
     * form hands off to the two-argument form, so both callback paths reach
     * handleDeviceVolumeChanged once.
     */
    private ContentObserver volumeObserver = new ContentObserver(new Handler()){
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.e("volumeObserver", "setting changed");
            handleDeviceVolumeChanged();
        }
    };

    /**
     * Used only below KitKat. Exceptions from the native call are swallowed.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                handleDeviceVolumeChanged();
            } catch (Exception e) { }
        }
    };

    private BroadcastReceiver NoisyAudioStreamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked against the action, so any other intent this receiver is given is ignored.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                handleBecomingNoisy();
            }
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Both ringing and answering call handlePhoneRing, so an answered incoming call calls
            // it twice.
            if(state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                handlePhoneRing();
            } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                // Calls handlePhoneIdle only if afterAcceptPhoneRing has marked the pause as
                // call-caused and no later hook has cleared it.
                if(isPausedByRouteChange) handlePhoneIdle();
            }
        }
    };

    private BroadcastReceiver RemoteControlRealReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("me.tortalor.capricciopro.AudioService.RemoteControlRealReceiver".equals(intent.getAction())) {
                // A missing extra gives 0, which matches no branch and is ignored.
                int eventCode = intent.getIntExtra("eventCode", 0);
                // Stop, play, pause and the headset hook all toggle through handlePlayPause
                // inline. Next, previous and the skip keys post (true), and seeking calls the
                // native handlers directly.
                if (eventCode == KeyEvent.KEYCODE_MEDIA_STOP || eventCode == KeyEvent.KEYCODE_MEDIA_PLAY || eventCode == KeyEvent.KEYCODE_MEDIA_PAUSE || eventCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || eventCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    handlePlayPause(false);
                } else if (eventCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    handlePlayNext(true);
                } else if (eventCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                    handlePlayPrev(true);
                } else if (eventCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    handleSeekBackward();
                } else if (eventCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    handleSeekForward();
                } else if (eventCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {
                    handlePlayNext(true);
                } else if (eventCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
                    handlePlayPrev(true);
                }
            }
        }
    };

    // Forwards media button key-ups to the service's RemoteControlRealReceiver
    public static class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("AudioService", "RemoteControlReceiver: received");
            // The key event is read without a null check, so the intent must carry one.
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                int keyCode = keyEvent.getKeyCode();

                // Only key-up is passed on, so one press acts once instead of on both down and up.
                if (KeyEvent.ACTION_UP != keyEvent.getAction())
                    return;
                else {
                    Log.e("AudioService", String.format("RemoteControlReceiver: Key received: %d", keyCode));
                    // Sent as an implicit broadcast. Only RemoteControlRealReceiver acts on it,
                    // and it is registered only below Lollipop, between initService and
                    // destroyService.
                    Intent i = new Intent();
                    i.setAction("me.tortalor.capricciopro.AudioService.RemoteControlRealReceiver");
                    i.putExtra("eventCode", keyCode);
                    context.sendBroadcast(i);
                }
            }
        }
    }

    /**
     * Temporary losses and focus gain go to the native handlers. On a gain, the current
     * isPausedByAudioFocus is passed along so the native side knows whether the pause came from
     * focus.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                handleAudioFocusLossTransient();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                handleAudioFocusLossTransientCanDuck();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                handleAudioFocusGain(isPausedByAudioFocus);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // On a lasting loss, media buttons are released, focus is given up and a pause is
                // posted. isPausedByAudioFocus is left unset, so the next beforePlay asks for
                // focus again and, below Lollipop, registers the buttons again.
                try {
                    am.unregisterMediaButtonEventReceiver(remoteControlResponder);
                    Log.e("AudioService", "remoteControl: unregistered");
                } catch(Exception e) { }
                am.abandonAudioFocus(afChangeListener);
                handlePause(true);
            }
        }
    };
}
