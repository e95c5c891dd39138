// Stand-in for the Fabric loader's VersionPredicate: Fabric's syntax (>=, <, ~, ^, x, *, several
// space-separated terms that must all hold) handed on to semver4j's ranges.
package net.fabricmc.loader.api.metadata.version;

import net.fabricmc.loader.api.Version;

import org.semver4j.RangesList;
import org.semver4j.RangesListFactory;

public final class VersionPredicate {
    private final RangesList ranges;

    private VersionPredicate(RangesList ranges) { this.ranges = ranges; }

    public static VersionPredicate parse(String text) {
        String trimmed = text.trim();
        return new VersionPredicate(RangesListFactory.create(trimmed.isEmpty() ? "*" : trimmed));
    }

    public boolean test(Version version) { return ranges.isSatisfiedBy(version.semver()); }
}
