/*
 * Exposes one fixed, read-only set of package names. Callers get the same unmodifiable set each
 * time, so any attempt to add to it throws.
 */
package net.ralmero;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Apps whose traffic never goes through the tunnel: the store, so that purchases reach it directly.
 */
public class AppExclusionList {
    private static final Set<String> EXCLUDED =
            Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("com.android.vending")));

    public static Set<String> getExcludedPackages() {
        return EXCLUDED;
    }
}
