/*
 * Validates JSON title requests and shows or clears a title for every online player. parse turns a
 * type and a JSON object into a Plan and rejects any missing or extra field. send hands that plan
 * to each player's own scheduler. It reports through the callback exactly once: when every player
 * has been attempted, or after a ten-second timeout. Counters shared by the player tasks and the
 * timeout decide whether the report counts as success.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class ScreenAnnouncements {

    /**
     * Returns the field only when it is a JSON string; a missing field, null, number, boolean,
     * array or object raises IllegalArgumentException, so numbers are never coerced to text.
     */
    static String string(JsonObject root, String name) {
        JsonElement value = root.get(name);
        if (value == null || !value.isJsonPrimitive()
            || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Expected literal text");
        }
        return value.getAsString();
    }

    /**
     * Length is counted in code points, not chars, so an emoji counts once toward max. codePoints
     * joins valid surrogate pairs into one supplementary code point, so the surrogate range test
     * only catches unpaired halves. Example: an empty string passes only when allowBlank is true.
     */
    static boolean readable(String text, int max, boolean allowBlank) {
        return (allowBlank || !text.isBlank())
            && text.codePointCount(0, text.length()) <= max
            && text.codePoints().noneMatch(code ->
                Character.isISOControl(code)
                    || code == '\u00a7'
                    || code == '\u2028'
                    || code == '\u2029'
                    || (code >= '\ud800' && code <= '\udfff'));
    }

    record Plan(
        String message,
        String subtitle,
        String colour,
        int duration,
        long expires,
        boolean clear
    ) {
        /**
         * Fades last half a second each, with duration seconds on screen; plans from parse carry
         * either #ffffff or a matched #RRGGBB colour, so requireNonNull does not trip for them.
         */
        Title title() {
            return Title.title(
                Component.text(message, Objects.requireNonNull(TextColor.fromHexString(colour))),
                Component.text(subtitle),
                Title.Times.times(
                    Duration.ofMillis(500),
                    Duration.ofSeconds(duration),
                    Duration.ofMillis(500)
                )
            );
        }
    }

    static Plan parse(String type, JsonObject root, long now) {
        boolean clear = type.equals("clear_announcements");
        if (!clear && !type.equals("announcement")) {
            throw new IllegalArgumentException("Unknown title action");
        }
        // The key set must match exactly, so a missing or extra field fails; a clear request
        // carries only expires.
        if (!root.keySet().equals(clear
                ? Set.of("expires")
                : Set.of("message", "subtitle", "colour", "duration", "expires"))) {
            throw new IllegalArgumentException("Unexpected title fields");
        }
        JsonElement expires = root.get("expires");
        if (!expires.isJsonPrimitive()
            || !expires.getAsJsonPrimitive().isNumber()
            || !ExpandedControls.validExpiry(expires.getAsString(), now)) {
            throw new IllegalArgumentException("Expired title review");
        }
        if (clear) {
            // The placeholder text, colour and duration are never shown, because send only calls
            // clearTitle for a clear plan.
            return new Plan("", "", "#ffffff", 3, expires.getAsLong(), true);
        }
        String message = string(root, "message"), subtitle = string(root, "subtitle");
        String colour = string(root, "colour");
        JsonElement duration = root.get("duration");
        // duration must be a JSON number whose text is exactly 3, 5, 8, 10 or 15, so 4, 5.0 or the
        // string "5" are rejected.
        if (readable(message, 80, false)
            && readable(subtitle, 120, true)
            && colour.matches("#[0-9a-fA-F]{6}")
            && duration.isJsonPrimitive()
            && duration.getAsJsonPrimitive().isNumber()
            && duration.getAsString().matches("3|5|8|10|15")) {
            return new Plan(message, subtitle, colour,
                Integer.parseInt(duration.getAsString()), expires.getAsLong(), false);
        }
        throw new IllegalArgumentException("Invalid title settings");
    }

    static void send(
        JavaPlugin plugin, String type, JsonObject root,
        BiConsumer<Boolean, String> callback
    ) {
        Plan plan = parse(
            type, root, Instant.now().getEpochSecond()
        );
        // Players are copied once, so the total used in the report stays fixed while players join
        // or leave.
        var players = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (players.isEmpty()) {
            callback.accept(true,
                "No players were online; no title was shown.");
            return;
        }
        // completed counts finished attempts, accepted counts title calls that returned, and
        // finished lets only the first report through; the player tasks and the delayed timeout
        // all share them.
        var completed = new AtomicInteger();
        var accepted = new AtomicInteger();
        var finished = new AtomicBoolean();
        // Reports once, either after every player was attempted or on timeout.
        Runnable reportOnce = () -> {
            // Success only when every player accepted. Example: three players, one whose scheduler
            // returns null: completed reaches 3, accepted is 2, so the callback gets false and
            // "handed to 2 of 3".
            if (finished.compareAndSet(false, true)) {
                callback.accept(accepted.get() == players.size(),
                    (plan.clear
                        ? "Title clear"
                        : "Title delivery")
                        + ": handed to "
                        + accepted.get() + " of " + players.size()
                        + " connected clients. Client visibility and other plugins are not verified.");
            }
        };
        for (var player : players) {
            // attempted lets each player count once toward completed, even if both the task's
            // finally block and the retired callback run.
            var attempted = new AtomicBoolean();
            Runnable finishAttempt = () -> {
                if (attempted.compareAndSet(false, true)
                    && completed.incrementAndGet() == players.size()) {
                    reportOnce.run();
                }
            };
            try {
                if (player.getScheduler().run(plugin, task -> {
                    try {
                        // Once the report has been sent or the plan has expired, the task shows
                        // nothing and is not counted, so late tasks cannot contradict the report.
                        if (!finished.get()
                            && Instant.now().getEpochSecond() < plan.expires) {
                            if (plan.clear) {
                                player.clearTitle();
                            } else {
                                player.showTitle(plan.title());
                            }
                            accepted.incrementAndGet();
                        }
                    } catch (RuntimeException ignored) {
                        // A single client failure is not a successful delivery.
                    } finally {
                        finishAttempt.run();
                    }
                }, finishAttempt) == null) {
                    // A null return means nothing was scheduled, so the attempt ends here and
                    // completed can still reach the player count.
                    finishAttempt.run();
                }
            } catch (RuntimeException ignored) {
                finishAttempt.run();
            }
        }
        // If some task never runs, this fires the report after ten seconds with the current
        // accepted count; after an earlier report it does nothing.
        Bukkit.getAsyncScheduler().runDelayed(
            plugin, task -> reportOnce.run(), 10, TimeUnit.SECONDS
        );
    }
}
