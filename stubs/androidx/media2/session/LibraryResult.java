// Stand-in for androidx.media2.session.LibraryResult (media2 is not served by any registry): the result of a
// library request, carrying one item or a list of items.
package androidx.media2.session;

import android.os.SystemClock;
import androidx.media2.common.MediaItem;
import java.util.List;

public class LibraryResult {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_UNKNOWN = -1;
    public static final int RESULT_ERROR_INVALID_STATE = -2;
    public static final int RESULT_ERROR_BAD_VALUE = -3;
    public static final int RESULT_ERROR_PERMISSION_DENIED = -4;
    public static final int RESULT_ERROR_IO = -5;
    public static final int RESULT_ERROR_NOT_SUPPORTED = -6;
    public static final int RESULT_ERROR_SESSION_DISCONNECTED = -100;

    private final int resultCode;
    private final MediaItem item;
    private final List<MediaItem> itemList;
    private final MediaLibraryService.LibraryParams params;
    private final long completionTime = SystemClock.elapsedRealtime();

    public LibraryResult(int resultCode) {
        this(resultCode, null, null, null);
    }

    public LibraryResult(int resultCode, MediaItem item, MediaLibraryService.LibraryParams params) {
        this(resultCode, item, null, params);
    }

    public LibraryResult(int resultCode, List<MediaItem> items, MediaLibraryService.LibraryParams params) {
        this(resultCode, null, items, params);
    }

    private LibraryResult(int resultCode, MediaItem item, List<MediaItem> items, MediaLibraryService.LibraryParams params) {
        this.resultCode = resultCode;
        this.item = item;
        this.itemList = items;
        this.params = params;
    }

    public int getResultCode() { return resultCode; }
    public MediaItem getMediaItem() { return item; }
    public List<MediaItem> getMediaItems() { return itemList; }
    public MediaLibraryService.LibraryParams getLibraryParams() { return params; }
    public long getCompletionTime() { return completionTime; }
}
