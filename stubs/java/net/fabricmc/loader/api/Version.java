// Stand-in for the Fabric loader's Version: hands on to semver4j, keeping the text it was given.
package net.fabricmc.loader.api;

import org.semver4j.Semver;

public final class Version {
    private final String text;
    private final Semver semver;

    private Version(String text, Semver semver) { this.text = text; this.semver = semver; }

    /** Parses a semantic version; a short one such as "21" or "1.0" is completed with zeros. */
    public static Version parse(String text) {
        Semver semver = Semver.isValid(text) ? Semver.parse(text) : Semver.coerce(text);
        if (semver == null) throw new IllegalArgumentException("Invalid version: " + text);
        return new Version(text, semver);
    }

    public String getFriendlyString() { return text; }
    public Semver semver() { return semver; }
}
