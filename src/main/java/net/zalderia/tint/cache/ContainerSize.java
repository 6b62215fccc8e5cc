/*
 * Lists container sizes, each with the string resource shown for it, and parses a size from its
 * exact English display name.
 */
package net.zalderia.tint.cache;

import net.zalderia.tint.R;

public enum ContainerSize {
    UNSPECIFIED(R.string.cache_container_unspecified),
    MICRO(R.string.cache_container_micro),
    SMALL(R.string.cache_container_small),
    REGULAR(R.string.cache_container_regular),
    LARGE(R.string.cache_container_large),
    UNKNOWN(R.string.cache_container_unknown);

    int stringResId;

    ContainerSize(int stringResId) {
        this.stringResId = stringResId;
    }

    /**
     * Matching is exact and case-sensitive, so "micro" or any unlisted name gives UNSPECIFIED; a
     * null name throws NullPointerException from the switch.
     */
    public static ContainerSize fromDisplayName(String displayName) {
        switch (displayName) {
            case "Micro": return MICRO;
            case "Small": return SMALL;
            case "Regular": return REGULAR;
            case "Large": return LARGE;
            case "Unknown": return UNKNOWN;
            default: return UNSPECIFIED;
        }
    }
}
