/*
 * Reports whether a tag starts with "anti_stunlock:"; a null tag never counts.
 */
package com.obvilin.compat;

public final class WomAntiStunlockTagPolicy {
    private static final String PREFIX = "anti_stunlock:";

    private WomAntiStunlockTagPolicy() {
    }

    public static boolean isSessionScopedTag(String tag) {
        return tag != null && tag.startsWith(PREFIX);
    }
}
