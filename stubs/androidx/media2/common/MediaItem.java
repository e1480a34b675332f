// Stand-in for androidx.media2.common.MediaItem (media2 is not served by any registry): an item carrying its metadata.
package androidx.media2.common;

public class MediaItem {
    private MediaMetadata metadata;

    MediaItem(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    public MediaMetadata getMetadata() { return metadata; }
    /**
     * Always replaces; media2 ignores new metadata that changes an existing media ID.
     */
    public void setMetadata(MediaMetadata metadata) { this.metadata = metadata; }
    public String getMediaId() { return metadata == null ? null : metadata.getMediaId(); }

    @Override
    public String toString() { return "MediaItem{" + metadata + "}"; }

    public static class Builder {
        private MediaMetadata metadata;

        public Builder setMetadata(MediaMetadata metadata) { this.metadata = metadata; return this; }
        public MediaItem build() { return new MediaItem(metadata); }
    }
}
