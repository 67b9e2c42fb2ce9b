/*
 * An immutable holder for three tunnel choices, read through getters. The set is stored as passed,
 * with no copy made here, so later changes the caller makes to that set still show through.
 */
package settings;

import java.util.Set;

/**
 * Which apps the tunnel carries: in allowlist mode only the allowed ones, else all but the excluded.
 */
public class VpnConfig {
    private final boolean allowlistMode;
    private final boolean selfExcluded;
    private final Set<String> allowedApps;

    public VpnConfig(boolean allowlistMode, boolean selfExcluded, Set<String> allowedApps) {
        this.allowlistMode = allowlistMode;
        this.selfExcluded = selfExcluded;
        this.allowedApps = allowedApps;
    }

    public boolean isAllowlistMode() {
        return allowlistMode;
    }

    public boolean isSelfExcluded() {
        return selfExcluded;
    }

    public Set<String> getAllowedApps() {
        return allowedApps;
    }
}
