/*
 * Checks a world-rule request against freshly read values before anything is written and throws
 * IllegalArgumentException on the first problem.
 */
package dev.nortatec.bridge;

import java.util.Map;
import java.util.Set;

final class WorldRulePlan {

    static final Set<String> RULES = Set.of(
        "keep_inventory", "mob_griefing", "advance_time",
        "advance_weather", "immediate_respawn", "fall_damage",
        "drowning_damage", "natural_health_regeneration",
        "show_death_messages", "spawn_mobs", "spawn_phantoms", "pvp"
    );

    static void validate(
        Map<String, Boolean> current,
        Map<String, Boolean> expected,
        Map<String, Boolean> changes,
        long expires,
        long now
    ) {
        // Allows one to six changes, with expected naming exactly the same rules, all of them
        // supported.
        if (changes.isEmpty() || changes.size() > 6
            || !expected.keySet().equals(changes.keySet())
            || !RULES.containsAll(changes.keySet())) {
            throw new IllegalArgumentException("Unsupported rule set");
        }
        // The window is inclusive: with now 1000, expires from 1000 to 1180 passes, while 999 and
        // 1181 fail.
        if (expires < now || expires > now + 180) {
            throw new IllegalArgumentException("World review expired");
        }
        for (String rule : changes.keySet()) {
            // A rule missing from current reads as null and never equals expected, so it also
            // counts as changed.
            if (expected.get(rule) == null || changes.get(rule) == null
                || !expected.get(rule).equals(current.get(rule))) {
                throw new IllegalArgumentException("A world rule changed since review");
            }
        }
    }
}
