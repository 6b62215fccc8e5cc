/*
 * Maps a cache-type label from a listing to an enum constant, each holding the drawable id of its
 * icon. fromName matches the whole label exactly, so any other case, spacing or spelling yields
 * UNSPECIFIED.
 */
package net.zalderia.tint.cache;

import net.zalderia.tint.R;

public enum CacheType {

    UNSPECIFIED(R.drawable.c0, R.string.cache_type_unspecified, 0),
    TRADITIONAL(R.drawable.c1, R.string.cache_type_traditional, 0xFF43A047),
    MULTI(R.drawable.c2, R.string.cache_type_multi, 0xFF6D4C41),
    WEBCAM(R.drawable.c3, R.string.cache_type_webcam, 0xFF5E35B1),
    VIRTUAL(R.drawable.c4, R.string.cache_type_virtual, 0xFF757575),
    EVENT(R.drawable.c5, R.string.cache_type_event, 0xFFE53935),
    LOCATIONLESS(R.drawable.c6, R.string.cache_type_locationless, 0xFF546E7A),
    UNKNOWN(R.drawable.c7, R.string.cache_type_unknown, 0xFF1E88E5),
    LETTERBOX(R.drawable.c8, R.string.cache_type_letterbox, 0xFFE65100),
    WHERIGO(R.drawable.c9, R.string.cache_type_wherigo, 0xFFD81B60);

    /**
     * The drawable id given as the first constructor argument; it is public and not final, so
     * callers can reassign it.
     */
    public int iconResId;

    CacheType(int icon, int name, int rgb) {
        iconResId = icon;
    }

    /**
     * Exact, case-sensitive match, so any label not listed, including an empty string, returns
     * UNSPECIFIED; a null typeName throws NullPointerException, as any switch on a String does.
     */
    public static CacheType fromName(final String typeName) {
        switch (typeName) {
            case "Traditional Cache": return TRADITIONAL;
            case "Multi-cache": return MULTI;
            case "Webcam Cache": return WEBCAM;
            case "Virtual Cache": return VIRTUAL;
            case "Event Cache": return EVENT;
            case "Locationless Cache": return LOCATIONLESS;
            case "Unknown Cache": return UNKNOWN;
            case "Letterbox Hybrid": return LETTERBOX;
            case "Whereigo Cache": return WHERIGO;
        }
        return UNSPECIFIED;
    }
}
