package com.lanleno.player;

/** The built-in home wallpapers, in the order the picker shows them. */
public final class Wallpapers {
    /** Style ids drawn by HomeBackdrop. The first one, "midnight", is the standard. */
    public static final String[] IDS = {
            "midnight", "living", "velvet", "aurora", "waves", "horizon", "grid"};
    /** One label per id, in the same order as IDS. */
    public static final String[] LABELS = {
            "Midnight", "Living room", "Velvet", "Aurora", "Waves", "Horizon", "Grid"};

    private Wallpapers() {}

    /** A known id is returned as it is; null or anything else falls back to "midnight". */
    public static String resolve(String id) {
        return IDS[index(id)];
    }

    /** Position of the id in IDS. An unknown id counts as "midnight", at position 0. */
    public static int index(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return 0;
    }

    public static String label(String id) {
        return LABELS[index(id)];
    }
}
