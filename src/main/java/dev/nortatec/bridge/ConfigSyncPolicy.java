/*
 * Decides whether config sync is allowed: "disabled" always refuses, and otherwise a session
 * request overrides the "local" default.
 */
package dev.nortatec.bridge;

final class ConfigSyncPolicy {
    static String mode(boolean present, boolean enabled) { return !present ? "dashboard" : enabled ? "local" : "disabled"; }
    static boolean allowed(String authoritativeMode, Boolean sessionRequest) {
        if ("disabled".equals(authoritativeMode)) return false;
        return sessionRequest != null ? sessionRequest : "local".equals(authoritativeMode);
    }
}
