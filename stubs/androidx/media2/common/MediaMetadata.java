// Stand-in for androidx.media2.common.MediaMetadata (media2 is not served by any registry): values kept by key in a Bundle.
package androidx.media2.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import java.util.Set;

public final class MediaMetadata {
    public static final String METADATA_KEY_TITLE = "android.media.metadata.TITLE";
    public static final String METADATA_KEY_ARTIST = "android.media.metadata.ARTIST";
    public static final String METADATA_KEY_DURATION = "android.media.metadata.DURATION";
    public static final String METADATA_KEY_ALBUM = "android.media.metadata.ALBUM";
    public static final String METADATA_KEY_ART = "android.media.metadata.ART";
    public static final String METADATA_KEY_DISPLAY_TITLE = "android.media.metadata.DISPLAY_TITLE";
    public static final String METADATA_KEY_DISPLAY_SUBTITLE = "android.media.metadata.DISPLAY_SUBTITLE";
    public static final String METADATA_KEY_DISPLAY_ICON_URI = "android.media.metadata.DISPLAY_ICON_URI";
    public static final String METADATA_KEY_MEDIA_ID = "android.media.metadata.MEDIA_ID";
    public static final String METADATA_KEY_BROWSABLE = "androidx.media2.metadata.BROWSABLE";
    public static final String METADATA_KEY_PLAYABLE = "androidx.media2.metadata.PLAYABLE";
    public static final String METADATA_KEY_EXTRAS = "androidx.media2.metadata.EXTRAS";

    public static final long BROWSABLE_TYPE_NONE = -1;
    public static final long BROWSABLE_TYPE_MIXED = 0;
    public static final long BROWSABLE_TYPE_TITLES = 1;
    public static final long BROWSABLE_TYPE_ALBUMS = 2;
    public static final long BROWSABLE_TYPE_ARTISTS = 3;
    public static final long BROWSABLE_TYPE_GENRES = 4;
    public static final long BROWSABLE_TYPE_PLAYLISTS = 5;

    final Bundle bundle;

    MediaMetadata(Bundle bundle) {
        this.bundle = bundle;
    }

    public boolean containsKey(String key) { return bundle.containsKey(key); }
    public Set<String> keySet() { return bundle.keySet(); }
    public int size() { return bundle.size(); }
    public CharSequence getText(String key) { return bundle.getCharSequence(key); }
    public String getString(String key) {
        CharSequence text = bundle.getCharSequence(key);
        return text == null ? null : text.toString();
    }
    public long getLong(String key) { return bundle.getLong(key, 0); }
    public Bitmap getBitmap(String key) { return bundle.getParcelable(key); }
    public Bundle getExtras() { return bundle.getBundle(METADATA_KEY_EXTRAS); }
    public String getMediaId() { return getString(METADATA_KEY_MEDIA_ID); }
    /** The value under a key whatever its type (text, long, bitmap or the extras bundle). */
    public Object getObject(String key) { return bundle.get(key); }

    @Override
    public String toString() { return bundle.toString(); }

    public static final class Builder {
        private final Bundle bundle;

        public Builder() { bundle = new Bundle(); }
        public Builder(MediaMetadata metadata) { bundle = new Bundle(metadata.bundle); }

        /**
         * Unlike media2, whose builder throws IllegalArgumentException when a key known to hold
         * another type is put with the wrong method, these put methods store any key under any
         * type.
         */
        public Builder putText(String key, CharSequence value) { bundle.putCharSequence(key, value); return this; }
        public Builder putString(String key, String value) { bundle.putCharSequence(key, value); return this; }
        public Builder putLong(String key, long value) { bundle.putLong(key, value); return this; }
        public Builder putBitmap(String key, Bitmap value) { bundle.putParcelable(key, value); return this; }
        public Builder setExtras(Bundle extras) { bundle.putBundle(METADATA_KEY_EXTRAS, extras); return this; }
        public MediaMetadata build() { return new MediaMetadata(new Bundle(bundle)); }
    }
}
