// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final List<String> preferredAudioLanguages;
    public final List<String> preferredTextLanguages;
    public final Set<Integer> disabledTrackTypes;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder builder) {
        preferredAudioLanguages = builder.preferredAudioLanguages;
        preferredTextLanguages = builder.preferredTextLanguages;
        disabledTrackTypes = Set.copyOf(builder.disabledTrackTypes);
        overrides = Map.copyOf(builder.overrides);
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private List<String> preferredAudioLanguages = List.of();
        private List<String> preferredTextLanguages = List.of();
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();

        /**
         * Private here, so only DEFAULT and buildUpon give a builder; media3 also has public
         * Builder constructors.
         */
        private Builder() {}

        private Builder(TrackSelectionParameters parameters) {
            preferredAudioLanguages = parameters.preferredAudioLanguages;
            preferredTextLanguages = parameters.preferredTextLanguages;
            disabledTrackTypes.addAll(parameters.disabledTrackTypes);
            overrides.putAll(parameters.overrides);
        }

        public Builder setPreferredAudioLanguage(String language) {
            preferredAudioLanguages = language == null ? List.of() : List.of(language);
            return this;
        }

        public Builder setPreferredTextLanguage(String language) {
            preferredTextLanguages = language == null ? List.of() : List.of(language);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.values().removeIf(override -> override.getType() == trackType);
            return this;
        }

        // Replaces every override of the same track type.
        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            // TrackGroup here has no equals, so overrides are keyed by identity; media3 compares
            // track groups by id and formats.
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
