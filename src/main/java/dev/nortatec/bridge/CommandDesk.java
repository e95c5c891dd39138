/*
 * Buffers three queues of JSON rows (audited commands, warning-level log lines and dispatch
 * receipts) until a remote side acknowledges them. Capture is gated by deadlines in
 * System.nanoTime units that accepted() sets from each lease; a deadline of 0 means off. The
 * command listeners and the log handler feed the queues, batch() hands out the oldest rows, and
 * accepted() removes the rows it acknowledged and renews the lease. attach() must run before any
 * log line can arrive, and close() zeroes every deadline, empties the queues and unhooks the
 * handler.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;

final class CommandDesk implements Listener {
    /**
     * Each queue holds at most 400 rows. Events and lines carry random UUID ids and receipts carry
     * the caller's request id, and every access holds this instance's lock.
     */
    private final ArrayDeque<JsonObject> events = new ArrayDeque<>(), lines = new ArrayDeque<>(), receipts = new ArrayDeque<>();
    private long auditUntil;
    private long logsUntil;
    private long operatorsUntil;
    /**
     * Counts rows evicted for lack of room. It stops at Integer.MAX_VALUE and shrinks by the count
     * that accepted() confirms.
     */
    private int dropped;
    private final java.util.logging.Handler handler = new java.util.logging.Handler() {
        public void publish(LogRecord record) {
            // Only WARNING, SEVERE and higher levels pass, so an INFO record is never captured.
            if (record == null || record.getLevel().intValue() < Level.WARNING.intValue()) return;
            synchronized (CommandDesk.this) {
                // A deadline of 0 means capture is off. The lock covers only the checks, so
                // redaction and row building run unlocked; the second check keeps out a line
                // built while close or a withdrawn lease ran.
                if (logsUntil == 0 || expired(logsUntil)) return;
            }
            // getMessage() is the raw message, so parameters are not substituted before redaction.
            String text = redact(record.getMessage() == null ? "" : record.getMessage());
            JsonObject line = row();
            line.addProperty("level", record.getLevel().intValue() >= Level.SEVERE.intValue() ? "ERROR" : "WARN");
            line.addProperty("text", text);
            synchronized (CommandDesk.this) { if (logsUntil != 0) add(lines, line); }
        }
        public void flush() {}
        public void close() {}
    };
    /**
     * Looked up after the namespace is stripped, so "authme:login" matches through "login". These
     * verbs are never recorded and are refused by allowed().
     */
    private static final Set<String> AUTH = Set.of("login", "l", "register", "reg", "changepassword", "changepass", "password", "auth", "authme", "pin", "2fa", "totp", "otp", "email");
    /**
     * A single match anywhere withholds the whole line. This includes lines starting with '<' and
     * the words chat, whisper or says.
     */
    private static final Pattern SECRET = Pattern.compile("password|passwd|secret|token|api.?key|authorization|bearer|pairing|jdbc:|https?://|issued server command|^\\s*<|\\b(chat|whisper|says)\\b", Pattern.CASE_INSENSITIVE);

    void attach() { Bukkit.getLogger().addHandler(handler); }

    /**
     * Zeroed deadlines make a handler call that is still building a line drop it at its final
     * check.
     */
    synchronized void close() {
        auditUntil = logsUntil = operatorsUntil = 0;
        events.clear(); lines.clear(); receipts.clear();
        Bukkit.getLogger().removeHandler(handler);
    }

    static String verb(String value) {
        String first = value.strip().replaceFirst("^/", "").split("\\s+", 2)[0].toLowerCase(java.util.Locale.ROOT);
        return first.matches("[a-z0-9_:-]{1,64}") ? first : "unknown";
    }

    static boolean allowed(String value) {
        // Rejects any control character, including a tab or newline.
        if (value.isBlank() || value.length() > 512 || value.chars().anyMatch(c -> c < 32 || c == 127)) return false;
        String name = verb(value);
        if (name.equals("unknown")) return false;
        // For "/authme:login x" the suffix is "login", so the result is false.
        return !AUTH.contains(name.substring(name.lastIndexOf(':') + 1));
    }

    static String redact(String raw) {
        // ANSI colour escapes are removed before the test, so they cannot split a keyword.
        String text = raw.substring(0, Math.min(2048, raw.length())).replaceAll("\\u001B\\[[0-?]*[ -/]*[@-~]", "");
        if (SECRET.matcher(text).find()) return "[Sensitive or chat-like log line withheld]";
        // Control characters are removed only after the test, and the result is capped at 600
        // characters.
        String clean = text.replaceAll("[\\p{Cntrl}]", "");
        return clean.substring(0, Math.min(600, clean.length()));
    }

    private static JsonObject row() {
        JsonObject object = new JsonObject();
        object.addProperty("id", UUID.randomUUID().toString());
        return object;
    }

    private synchronized void add(ArrayDeque<JsonObject> target, JsonObject row) {
        // Evicts the oldest row, which keeps the newest 400.
        if (target.size() >= 400) {
            target.removeFirst();
            if (dropped < Integer.MAX_VALUE) dropped++;
        }
        target.addLast(row);
    }

    /**
     * operator is null for console and rcon, so those rows have no operator property.
     */
    private synchronized void observe(String source, String actor, String command, boolean cancelled, Boolean operator) {
        if (auditUntil == 0 || expired(auditUntil)) return;
        String raw = verb(command), name = raw.substring(raw.lastIndexOf(':') + 1);
        if (AUTH.contains(name)) return;
        // Console and rcon commands are always recorded. Player commands are recorded only for
        // operators while the lease grants operators, or for the listed verbs.
        if (!source.equals("player") || Boolean.TRUE.equals(operator) && canObserveOperators() || Set.of("op", "deop", "ban", "ban-ip", "pardon", "whitelist", "lp", "luckperms", "stop", "restart", "reload", "fill", "clone", "setblock", "kill", "execute").contains(name)) {
            // For example, a non-operator's "/minecraft:ban x" reduces to "ban" and is recorded,
            // while their "/give" is not.
            JsonObject event = row();
            event.addProperty("source", source);
            // Keeps letters, digits, underscore, space and hyphen, up to 32 characters.
            event.addProperty("actor", actor.replaceAll("[^A-Za-z0-9_ -]", "").substring(0, Math.min(32, actor.replaceAll("[^A-Za-z0-9_ -]", "").length())));
            // Only the verb with its namespace is stored, never the arguments.
            event.addProperty("verb", raw);
            event.addProperty("status", cancelled ? "cancelled" : "observed");
            if (operator != null) event.addProperty("operator", operator);
            add(events, event);
        }
    }

    /**
     * MONITOR with ignoreCancelled false sees the final cancel state, so cancelled commands are
     * recorded too.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void player(PlayerCommandPreprocessEvent event) {
        observe("player", event.getPlayer().getName(), event.getMessage(), event.isCancelled(), event.getPlayer().isOp());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void server(ServerCommandEvent event) {
        // RemoteServerCommandEvent extends ServerCommandEvent, so without this return an rcon
        // command would be recorded twice.
        if (event instanceof RemoteServerCommandEvent) return;
        observe("server", "Server console", event.getCommand(), event.isCancelled(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void remote(RemoteServerCommandEvent event) { observe("rcon", "Remote console", event.getCommand(), event.isCancelled(), null); }

    private JsonArray first(ArrayDeque<JsonObject> source, int count) {
        JsonArray result = new JsonArray();
        source.stream().limit(count).forEach(result::add);
        return result;
    }

    /**
     * Rows stay queued until accepted() removes them, so repeated calls return the same oldest
     * rows.
     */
    synchronized JsonObject batch() {
        JsonObject result = new JsonObject();
        result.add("events", first(events, 100));
        result.add("lines", first(lines, 100));
        result.add("receipts", first(receipts, 10));
        result.addProperty("dropped", dropped);
        return result;
    }

    private void remove(ArrayDeque<JsonObject> source, JsonArray acknowledged) {
        // Each acknowledged element must be an object with a string "id", or the call throws.
        // Unknown ids are ignored.
        HashSet<String> ids = new HashSet<>(); acknowledged.forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsString()));
        source.removeIf(row -> ids.contains(row.get("id").getAsString()));
    }

    synchronized void accepted(JsonObject result, JsonObject lease) {
        remove(events, result.getAsJsonArray("events")); remove(lines, result.getAsJsonArray("lines")); remove(receipts, result.getAsJsonArray("receipts"));
        // Subtracting only the reported count keeps drops that happened after the batch was taken.
        dropped = Math.max(0, dropped - result.get("dropped").getAsInt());
        // Clamped to 0–20000 ms; lease_ms 30000 becomes 20000, a deadline 2×10^10 ns ahead. A
        // value of 0 yields a deadline that has already expired.
        long milliseconds = Math.max(0, Math.min(20_000, lease.get("lease_ms").getAsLong()));
        long deadline = System.nanoTime() + milliseconds * 1_000_000L;
        // The operators grant needs audit as well.
        operatorsUntil = lease.get("audit").getAsBoolean() && lease.has("operators") && lease.get("operators").getAsBoolean() ? deadline : 0;
        auditUntil = lease.get("audit").getAsBoolean() ? deadline : 0;
        logsUntil = lease.get("logs").getAsBoolean() ? deadline : 0;
        // Revoking a capture discards its unsent rows.
        if (auditUntil == 0) events.clear();
        if (logsUntil == 0) lines.clear();
    }

    /**
     * Uses the same clamp as the lease, for a deadline that the caller keeps.
     */
    static long dispatchDeadline(long milliseconds) { return System.nanoTime() + Math.max(0, Math.min(20_000, milliseconds)) * 1_000_000L; }
    // Subtraction keeps the comparison correct across nanoTime overflow.
    static boolean expired(long deadline) { return System.nanoTime() - deadline >= 0; }
    synchronized boolean canObserveOperators() { return operatorsUntil != 0 && !expired(operatorsUntil); }
    synchronized boolean canDispatch() { return auditUntil != 0 && !expired(auditUntil); }
    /**
     * Unsynchronized, because add() takes the lock itself.
     */
    void receipt(String requestId, String status) {
        JsonObject row = new JsonObject(); row.addProperty("id", requestId); row.addProperty("status", status); add(receipts, row);
    }
}
