/*
 * Qt-hosted activity that connects the Android lifecycle, runtime permissions, SD-card tree grants
 * and the audio service to native code through static native callbacks. createAudioService starts
 * the service and binds it through the application's shared connection. It also registers a
 * receiver so notification buttons can drive the service, and the headset hook key does the same.
 * fullDestroy separates the single running instance from a duplicate that finishes early in
 * onCreate, and only the running instance stops the service and ends the process.
 * getExternalDrives reports storage roots as one string joined with "|*|".
 */
package me.tortalor.capricciopro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.qtproject.qt5.android.bindings.QtActivity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends QtActivity  {

    /**
     * Ties the document-tree picker started in requestExternalStorageWritePermission to its result
     * in onActivityResult.
     */
    private static final int GRANT_SDCARD_REQUEST_CODE = 42;

    /**
     * Set only when onCreate runs past the duplicate check, and it is bound to the main thread's
     * looper. setPortraitOnlyScreenOrientation needs it to be non-null.
     */
    private Handler mainHandler;

    /**
     * Static root view of the most recently created instance's window. It keeps its old value if
     * the decor root is not a ViewGroup.
     */
    public static ViewGroup viewGroup;

    /**
     * False while onCreate may still finish a duplicate instance and true once super.onCreate has
     * returned. onDestroy reads it to decide whether to tear down the service and exit.
     */
    public boolean fullDestroy;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Cleared first so that a duplicate finished below is destroyed without stopping the
        // shared service or killing the process.
        fullDestroy = false;
        // 先判断是否已经有实例运行，应该只允许运行一个实例
        if (!isTaskRoot()) {
            // Android launched another instance of the root activity into an existing task
            //  so just quietly finish and go away, dropping the user back into the activity
            //  at the top of the stack (ie: the last state of this task)
            if (getIntent().getAction() != null) {
                // Only a relaunch whose intent carries an action is dropped here. A non-root
                // instance with a null action goes on to full creation and sets fullDestroy.
                Log.w("Loading", "There is already an intent. Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        super.onCreate(savedInstanceState);


        fullDestroy = true;
        mainHandler = new Handler();

        View frameLayout = getWindow().getDecorView().getRootView();
        if (frameLayout instanceof ViewGroup) {
            viewGroup = (ViewGroup) frameLayout;
        }

    }


    @Override
    protected void onDestroy() {
        // Native code is told first, then the service is destroyed and unbound, then stopped. The
        // explicit stopService is needed because a service started with startService keeps running
        // after its last client unbinds.
        if (fullDestroy) {
            try {
                // Exceptions from the native notification are swallowed so the service teardown
                // below still runs.
                activityWillBeDestroyed();
            } catch (Exception e) {
            }

            // mMainApplication is set only by createAudioService, and mAudioService only while
            // connected. Without either, unbinding is skipped but stopService is still sent, which
            // has no effect when nothing is running.
            if (mMainApplication != null) {
                if (mMainApplication.mAudioService != null) {
                    mMainApplication.mAudioService.destroyService();
                    unbindService(mMainApplication.AudioServiceConnection);
                }
            }
            Intent intent = new Intent(MainActivity.this, AudioService.class);
            stopService(intent);
        }

        super.onDestroy();

        // Ends the whole process when the running instance is destroyed; a duplicate instance that
        // finished early leaves it running.
        if (fullDestroy) {
            System.exit(0);
        }
    }
    
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    
    // 线控的按键在此处处理
    @Override  
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Does nothing until createAudioService has run and the service is connected.
                if (mMainApplication != null && mMainApplication.mAudioService != null) {
                    mMainApplication.mAudioService.handlePlayPause(false);
                }
                // The hook key is consumed even when no service is connected, so it never reaches
                // the Qt layer.
                return true;
            default:
        }
        return super.onKeyUp(keyCode, event);
    }
    
    

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, so every permission result goes to the same callbacks.
        // An empty result array, as from a cancelled request, triggers neither callback. One
        // denial is enough for the denied callback: [GRANTED, DENIED, GRANTED] reports denied.
        if (grantResults.length > 0)
        {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                requestEssentialPermissionsSuccess();
            } else {
                requestEssentialPermissionsDenied();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker, or any other request code, is ignored with no native callback.
        if (requestCode == GRANT_SDCARD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri treeUri = resultData.getData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String documentID = DocumentsContract.getTreeDocumentId(treeUri);
                // A tree whose document id contains "primary" is skipped, so picking that storage
                // persists nothing and sends no callback. Any other tree, even a subfolder, is
                // persisted and reported as success, although isExternalStorageWriteGranted counts
                // only volume roots.
                if (!documentID.contains("primary")) {
                    // A persisted grant survives restarts and appears in
                    // getPersistedUriPermissions, which isExternalStorageWriteGranted scans.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    grantSDCardWriteSuccess();
                }
            }
        }
    }
    
    
    /**
     * Cast from the application in createAudioService and null before that. onDestroy and onKeyUp
     * check it, while the notification receiver relies on its catch block.
     */
    public MainApplication mMainApplication;

    
    /**
     * Must run before notification buttons or the headset key can reach the service. Binding is
     * asynchronous, so mAudioService becomes usable only when MainApplication's connection
     * callback fires.
     */
    public void createAudioService() {
        mMainApplication = (MainApplication) getApplication();
        
        Intent intent = new Intent(MainActivity.this, AudioService.class);
        // Starting as well as binding keeps the service alive independently of this binding, which
        // is why onDestroy also calls stopService.
        startService(intent);
        Intent bindIntent = new Intent(MainActivity.this, AudioService.class);
        bindService(bindIntent, mMainApplication.AudioServiceConnection, BIND_AUTO_CREATE);


        // These four actions are the only broadcasts the receiver below handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("me.tortalor.capricciopro.AudioService.notiPlayPauseButtonAction");
        filter.addAction("me.tortalor.capricciopro.AudioService.notiPrevButtonAction");
        filter.addAction("me.tortalor.capricciopro.AudioService.notiNextButtonAction");
        filter.addAction("me.tortalor.capricciopro.AudioService.notiCloseButtonAction");
        this.registerReceiver(notificationButtonReceiver, filter);

    }


    /**
     * Prev and next pass true, and play/pause passes false like the headset key. Any exception is
     * swallowed, including a NullPointerException when the service is not yet connected, so the
     * press then does nothing.
     */
    BroadcastReceiver notificationButtonReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("me.tortalor.capricciopro.AudioService.notiPrevButtonAction")) {
                    mMainApplication.mAudioService.handlePlayPrev(true);
                } else if (action.equals("me.tortalor.capricciopro.AudioService.notiNextButtonAction")) {
                    mMainApplication.mAudioService.handlePlayNext(true);
                } else if (action.equals("me.tortalor.capricciopro.AudioService.notiPlayPauseButtonAction")) {
                    mMainApplication.mAudioService.handlePlayPause(false);
                } else if (action.equals("me.tortalor.capricciopro.AudioService.notiCloseButtonAction")) {
                    // Finishing every activity in the task leads to onDestroy, which, for the
                    // running instance, stops the service and exits the process.
                    finishAffinity();
                }

            } catch (Exception ex) {
            }
        }
    };




    /**
     * The app goes to the background by launching the home screen instead of finishing, so the
     * activity and the service stay alive.
     */
    public void handleBackButtonNoBack() {
        //代码实现 HOME 键

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(i);


    }


    public void loadAdView() {

    }





    /**
     * Static native callbacks carry no reference to this instance. Native code receives only the
     * event itself.
     */
    private static native void activityWillBeDestroyed();

    private static native void requestEssentialPermissionsSuccess();

    private static native void requestEssentialPermissionsDenied();

    /**
     * Called instead of prompting when a rationale is due and the request is a repeat.
     */
    private static native void requestEssentialPermissionsReasonRequired();

    private static native void grantSDCardWriteSuccess();

    /**
     * Both branches post to the UI thread because window flags and views may only be changed
     * there. The flag is set on the window and on the content view, and a missing content view is
     * skipped.
     */
    public void setKeepScreenOn(final boolean enable) {
        if (enable) {
            runOnUiThread(new Runnable() {
                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    View view = findViewById(android.R.id.content);
                    if (view != null) {
                        view.setKeepScreenOn(true);
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    View view = findViewById(android.R.id.content);
                    if (view != null) {
                        view.setKeepScreenOn(false);
                    }
                }
            });
        }

    }

    /**
     * Posting through mainHandler moves the change onto the main thread, because the handler was
     * created in onCreate.
     */
    public void setPortraitOnlyScreenOrientation() {
        // 在主线程中设置屏幕方向
        mainHandler.post(new Runnable() {
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }


    /**
     * Below API 23 permissions are granted at install time, so the check passes. From API 23 all
     * three runtime permissions must be granted.
     */
    public boolean isEssentialPermissionsGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return checkSelfPermission(READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Reports success immediately when no prompt is needed. When any permission warrants a
     * rationale, the first call prompts anyway and later calls ask native code to explain first.
     * Otherwise it prompts directly, and the outcome arrives in onRequestPermissionsResult.
     */
    public void requestEssentialPermissions(boolean firstTime) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestEssentialPermissionsSuccess();
            return;
        }

        if (checkSelfPermission(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            requestEssentialPermissionsSuccess();
            return;
        }

        if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE) ||
                shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE) ||
                shouldShowRequestPermissionRationale(READ_PHONE_STATE)) {
            if (firstTime) {
                requestPermissions(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE}, 0);
            } else {
                requestEssentialPermissionsReasonRequired();
            }
            return;
        }

        // Request code 0 is never matched on the result side, so it only needs to be a valid code.
        requestPermissions(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE}, 0);
    }

    // 检查已持久化的uri权限中是否有非primary存储根目录的写权限
    public boolean isExternalStorageWriteGranted() {
        // Before API 21 there are no tree grants to check, so storage counts as writable.
        // Read-only grants are skipped. A non-primary id counts only at a volume root, ending in
        // ":": "1A2B-3C4D:" passes but "1A2B-3C4D:Music" does not.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : perms) {
            Uri uri = perm.getUri();
            if (! perm.isWritePermission()) continue;
            String documentID = DocumentsContract.getTreeDocumentId(uri);
            if (!documentID.contains("primary") && documentID.endsWith(":")) { // 我们有写权限
                // 是sdcard根目录
                return true;
            }
        }
        // 没有符合条件的权限，返回否
        return false;
    }


    /**
     * The picked tree arrives in onActivityResult under GRANT_SDCARD_REQUEST_CODE.
     */
    public void requestExternalStorageWritePermission() {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, GRANT_SDCARD_REQUEST_CODE);
    }


    // 获取扩展存储路径
    @SuppressWarnings("null")
    public String getExternalDrives() {
        // Collects one root path per storage volume using an API-level branch, and returns them
        // joined with "|*|", or an empty string when none are found.
        List<String> list = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {



            try {
                for (File file : getApplicationContext().getExternalMediaDirs()) {
                    if (file != null) {
                        // Removing the app-specific suffix leaves the volume root with a trailing
                        // slash: "/storage/emulated/0/Android/media/<package>" becomes
                        // "/storage/emulated/0/". Null entries, which stand for unavailable
                        // volumes, are skipped.
                        list.add(file.getAbsolutePath().replace("Android/media/" + getApplicationContext().getPackageName(), ""));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            try {
                for (File file : getApplicationContext().getExternalCacheDirs()) {
                    if (file != null) {
                        // Same reduction as above, applied to the per-volume cache directory
                        // "Android/data/<package>/cache".
                        list.add(file.getAbsolutePath().replace("Android/data/" + getApplicationContext().getPackageName() + "/cache", ""));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {

            // 通过/proc/mounts查找挂载的外部存储

            String rawExStoragePath      = Environment.getExternalStorageDirectory().getAbsolutePath();
            Environment.isExternalStorageRemovable();
            String state = Environment.getExternalStorageState();
            final boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
            final boolean readonly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

            BufferedReader bufferedReader = null;

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
            }

            // Each /proc/mounts line is space-separated as device, mount point, filesystem type,
            // then comma-separated options. The first four tokens are read in that order.
            try {
                HashSet<String> set = new HashSet<>();
                bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Only lines mentioning vfat or /mnt are parsed. Further filters below keep
                    // just vold block devices.
                    if (line.contains("vfat") || line.contains("/mnt")) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        String device = tokens.nextToken();
                        String mountPoint = tokens.nextToken();
                        // Mount points already listed are skipped before the remaining fields are
                        // tokenized.
                        if (set.contains(mountPoint)){
                            continue;
                        }
                        String fileSystemType = tokens.nextToken();

                        String mountOptionsStr = tokens.nextToken();
                        List<String> mountOptions = Arrays.asList(mountOptionsStr.split(","));
                        boolean mountCantWrite = mountOptions.contains("ro");
                        // The primary storage path is left out of the scan because it is added
                        // separately at the front.
                        if (mountPoint.equals(rawExStoragePath)) {
                            continue;
                        }
                        if (!line.contains("/dev/block/vold")) {
                            continue;
                        }
                        // Secure, asec and obb mounts, device-mapper volumes and tmpfs are
                        // excluded even when they come from vold.
                        if (line.contains("/mnt/secure")
                                || line.contains("/mnt/asec")
                                || line.contains("/mnt/obb")
                                || line.contains("/dev/mapper")
                                || line.contains("tmpfs")) {
                            continue;
                        }

                        // 同一挂载点可能出现多次, 因此去除冗余
                        set.add(mountPoint);

                        list.add(mountPoint);
                    }
                }
            }  catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bufferedReader != null) bufferedReader.close();
                } catch (IOException ignored) {}
            }

            // Primary external storage is always placed first on this path, whatever its mount
            // state.
            list.add(0, Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        // For example, ["/storage/emulated/0/", "/storage/1A2B-3C4D/"] becomes
        // "/storage/emulated/0/|*|/storage/1A2B-3C4D/".
        return TextUtils.join("|*|", list);

    }
}
