// Stand-in for androidx.media2.session.SessionResult (media2 is not served by any registry): the result of a controller command.
package androidx.media2.session;

import android.os.Bundle;
import android.os.SystemClock;
import androidx.media2.common.MediaItem;

public class SessionResult {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_UNKNOWN = -1;
    public static final int RESULT_ERROR_INVALID_STATE = -2;
    public static final int RESULT_ERROR_BAD_VALUE = -3;
    public static final int RESULT_ERROR_PERMISSION_DENIED = -4;
    public static final int RESULT_ERROR_IO = -5;
    public static final int RESULT_ERROR_NOT_SUPPORTED = -6;
    public static final int RESULT_ERROR_SESSION_DISCONNECTED = -100;

    private final int resultCode;
    private final Bundle customCommandResult;
    private final MediaItem item;
    private final long completionTime = SystemClock.elapsedRealtime();

    public SessionResult(int resultCode, Bundle customCommandResult) {
        this(resultCode, customCommandResult, null);
    }

    SessionResult(int resultCode, Bundle customCommandResult, MediaItem item) {
        this.resultCode = resultCode;
        this.customCommandResult = customCommandResult;
        this.item = item;
    }

    public int getResultCode() { return resultCode; }
    public Bundle getCustomCommandResult() { return customCommandResult; }
    public MediaItem getMediaItem() { return item; }
    public long getCompletionTime() { return completionTime; }
}
