package dev.nortatec.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.PaperHost;

/** The checks that dashboard actions rest on (jobs P4 to P8). */
class ControlRulesTest {
    /**
     * A fixed clock in epoch seconds, passed to every validator that takes a now argument, so that
     * expiry windows can be probed at exact offsets such as NOW + 121.
     */
    private static final long NOW = 1_700_000_000L;

    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    /**
     * Map.get serves as the field lookup, so an absent key reads as null, and every refusal in
     * this test comes back as null rather than as an exception.
     */
    @Test void namedControlsTakeOnlyValuesFromTheirSets() {
        Map<String, String> fields = Map.of("player", "Alice", "value", "hard", "message", "Hi");
        assertEquals("minecraft:difficulty hard", NamedControls.command("difficulty", fields::get));
        assertEquals("minecraft:kick Alice Hi", NamedControls.command("kick", fields::get));
        // With value set to hard, both time and rule_hard yield null, even though rule_hard counts
        // as expanded below.
        assertNull(NamedControls.command("time", fields::get));
        assertNull(NamedControls.command("rule_hard", fields::get));
        // Only the player name differs from the accepted kick above, so the name Al is refused by
        // a check on the name itself.
        assertNull(NamedControls.command("kick", Map.of("player", "Al", "message", "Hi")::get));
        assertNull(NamedControls.command("tell", Map.of("player", "Alice", "message", "\u00a7cred")::get));
        assertNull(NamedControls.command("op", fields::get));
        assertTrue(NamedControls.expanded("rule_hard") && !NamedControls.expanded("say"));
    }

    /**
     * An expiry must be strictly later than now and at most 121 seconds ahead: NOW + 121 passes,
     * NOW + 122 and NOW itself fail, and a value below now fails.
     */
    @Test void expandedControlsCheckExpiryWindowValuesAndKeys() {
        assertTrue(ExpandedControls.validExpiry(String.valueOf(NOW + 121), NOW));
        assertFalse(ExpandedControls.validExpiry(String.valueOf(NOW + 122), NOW));
        assertFalse(ExpandedControls.validExpiry(String.valueOf(NOW), NOW));
        assertFalse(ExpandedControls.validExpiry("170000000", NOW));
        String expires = String.valueOf(NOW + 60);
        // Gamerule changes are wrapped in an execute in the overworld; 3 is accepted for
        // random_tick_speed, and 4 is refused just after.
        assertEquals("minecraft:execute in minecraft:overworld run minecraft:gamerule minecraft:random_tick_speed 3",
                ExpandedControls.command("number_rule_random_tick_speed", Map.of("value", "3", "expires", expires)::get, NOW));
        assertNull(ExpandedControls.command("number_rule_random_tick_speed", Map.of("value", "4", "expires", expires)::get, NOW));
        assertEquals("minecraft:effect clear Alice minecraft:night_vision", ExpandedControls.command("remove_effect", Map.of("player", "Alice", "value", "night_vision", "expires", expires)::get, NOW));
        // These are the same fields as the accepted remove_effect, yet give_effect is refused,
        // although keys lists player, value and expires for it.
        assertNull(ExpandedControls.command("give_effect", Map.of("player", "Alice", "value", "night_vision", "expires", expires)::get, NOW));
        assertEquals("minecraft:setidletimeout 15", ExpandedControls.command("idle_timeout", Map.of("value", "15", "expires", expires)::get, NOW));
        assertEquals(100, ExpandedControls.playerLimit(Map.of("value", "100", "expires", expires)::get, NOW));
        // playerLimit returns a number rather than a command, so a refused value throws instead of
        // returning null.
        assertThrows(IllegalArgumentException.class, () -> ExpandedControls.playerLimit(Map.of("value", "7", "expires", expires)::get, NOW));
        assertEquals(Set.of("player", "value", "expires"), ExpandedControls.keys("give_effect"));
    }

    @Test void announcementsRefuseBadSettingsExtraFieldsAndExpiredReviews() {
        String good = "\"subtitle\":\"\",\"colour\":\"#ff5555\",\"expires\":" + (NOW + 60);
        assertEquals(8, ScreenAnnouncements.parse("announcement", json("{\"message\":\"Hi\",\"duration\":8," + good + "}"), NOW).duration());
        for (String bad : List.of("{\"message\":\"Hi\",\"duration\":4," + good + "}", "{\"message\":\"\u00a7cHi\",\"duration\":8," + good + "}",
                "{\"message\":\" \",\"duration\":8," + good + "}", "{\"message\":\"Hi\",\"duration\":8,\"extra\":1," + good + "}",
                "{\"message\":\"Hi\",\"duration\":8,\"subtitle\":\"\",\"colour\":\"red\",\"expires\":" + (NOW + 60) + "}",
                "{\"message\":\"Hi\",\"duration\":8,\"subtitle\":\"\",\"colour\":\"#ff5555\",\"expires\":" + NOW + "}")) {
            assertThrows(IllegalArgumentException.class, () -> ScreenAnnouncements.parse("announcement", json(bad), NOW), bad);
        }
        assertTrue(ScreenAnnouncements.parse("clear_announcements", json("{\"expires\":" + (NOW + 5) + "}"), NOW).clear());
        assertThrows(IllegalArgumentException.class, () -> ScreenAnnouncements.parse("clear_announcements", json("{\"expires\":" + (NOW + 5) + ",\"message\":\"x\"}"), NOW));
    }

    /**
     * validate returns nothing on success. Each refused case changes one input: an expectation
     * that disagrees with current, an expiry of NOW + 181 or one in the past, a desired rule with
     * no expectation, the rule fly, or empty maps.
     */
    @Test void worldRulePlansNeedFreshMatchingExpectations() {
        Map<String, Boolean> current = Map.of("pvp", true, "keep_inventory", false);
        WorldRulePlan.validate(current, Map.of("pvp", true), Map.of("pvp", false), NOW + 180, NOW);
        List<Runnable> refused = new ArrayList<>(List.of(
                () -> WorldRulePlan.validate(current, Map.of("pvp", false), Map.of("pvp", true), NOW + 60, NOW),
                () -> WorldRulePlan.validate(current, Map.of("pvp", true), Map.of("pvp", false), NOW + 181, NOW),
                () -> WorldRulePlan.validate(current, Map.of("pvp", true), Map.of("pvp", false), NOW - 1, NOW),
                () -> WorldRulePlan.validate(current, Map.of("pvp", true), Map.of("pvp", false, "keep_inventory", true), NOW + 60, NOW),
                () -> WorldRulePlan.validate(Map.of("fly", true), Map.of("fly", true), Map.of("fly", false), NOW + 60, NOW),
                () -> WorldRulePlan.validate(current, Map.of(), Map.of(), NOW + 60, NOW)));
        for (Runnable plan : refused) assertThrows(IllegalArgumentException.class, plan::run);
    }

    @Test void playerControlsRefuseOfflinePlayersValuesAndKeys() throws Exception {
        PaperHost.start(false);
        try {
            PlayerWorkspace workspace = new PlayerWorkspace(null, false, false, false);
            List<String> replies = new ArrayList<>();
            long expires = System.currentTimeMillis() / 1000 + 60;
            // Only this first request is valid, and only it reports the offline player, so field
            // and expiry checks run before the online lookup.
            workspace.control("personal_time", json("{\"player\":\"Nobody\",\"value\":\"day\",\"expires\":" + expires + "}"), (ok, message) -> replies.add(ok + " " + message));
            workspace.control("personal_time", json("{\"player\":\"Nobody\",\"value\":\"noon\",\"expires\":" + expires + "}"), (ok, message) -> replies.add(ok + " " + message));
            workspace.control("compass_spawn", json("{\"player\":\"Nobody\",\"value\":\"day\",\"expires\":" + expires + "}"), (ok, message) -> replies.add(ok + " " + message));
            workspace.control("compass_spawn", json("{\"player\":\"Nobody\",\"expires\":" + (expires + 100) + "}"), (ok, message) -> replies.add(ok + " " + message));
            assertEquals(List.of("false Player is not online.", "false Invalid or expired player control.", "false Invalid or expired player control.",
                    "false Invalid or expired player control."), replies);
        } finally { PaperHost.stop(); }
    }
}
