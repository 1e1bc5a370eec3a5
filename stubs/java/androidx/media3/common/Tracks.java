// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.common;

import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(List.of());

    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = List.copyOf(groups); }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] trackSupported;
        private final boolean[] trackSelected;

        /**
         * Support is one boolean per track here; media3's Group also takes adaptive support and
         * per-track support levels.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] trackSupported, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.trackSupported = trackSupported.clone();
            this.trackSelected = trackSelected.clone();
        }

        public int getType() { return mediaTrackGroup.type; }
        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.getFormat(trackIndex); }
        public boolean isTrackSupported(int trackIndex) { return trackSupported[trackIndex]; }
        public boolean isTrackSelected(int trackIndex) { return trackSelected[trackIndex]; }
    }
}
