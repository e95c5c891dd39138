/*
 * Runs one additional dashboard connection through repeated tick calls. Each tick pairs with the
 * one-time code when credentials are missing, checks the connection policy once, sends a
 * heartbeat, reports queued results, and then polls for actions and dispatches those that are
 * permitted and fresh. Dispatcher callbacks feed finish, which queues results for later ticks.
 * Failures mark the session offline, and an unsupported protocol or certain HTTP statuses pause
 * it; nothing in this class clears the pause.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class PanelSession implements AutoCloseable {
    interface Transport {
        JsonObject send(String method, String path, JsonObject body, String serverId, String key) throws Exception;
    }
    interface Store {
        boolean save(String serverId, String key) throws Exception;
    }
    interface Completion {
        void complete(int id, boolean ok, String message);
    }
    interface Dispatcher {
        void dispatch(JsonObject action, Completion completion);
    }

    private final Transport network;
    private final Store store;
    private final Supplier<JsonObject> snapshot;
    private final Dispatcher dispatcher;
    private final Consumer<String> notice;
    private final String access;
    private final String label;
    private final String code;
    private String sid;
    private String key;
    /**
     * Credentials received from pairing but not yet saved; they persist across ticks so a failed
     * save is retried without pairing again.
     */
    private String pendingSid;
    private String pendingKey;
    /**
     * The connection policy is fetched only once per session.
     */
    private boolean checked = false;
    private volatile boolean paused = false;
    private volatile boolean closed;
    private volatile String state = "waiting";
    /**
     * nanoTime of the last successful heartbeat; 0 means none yet.
     */
    private volatile long lastOk;
    /**
     * Filled by dispatcher callbacks that may come from other threads, and capped at 64 entries by
     * finish.
     */
    private final ConcurrentLinkedQueue<JsonObject> completed = new ConcurrentLinkedQueue<>();
    private long lastNotice = 0L;

    PanelSession(String access, String label, String code, String sid, String key, Transport network, Store store, Supplier<JsonObject> snapshot, Dispatcher dispatcher, Consumer<String> notice) {
        // Called only for its check, so an unknown access level throws before any field is set.
        PanelPermissions.actions(access);
        this.access = access;
        this.label = label;
        this.code = code;
        this.sid = sid;
        this.key = key;
        this.network = network;
        this.store = store;
        this.snapshot = snapshot;
        this.dispatcher = dispatcher;
        this.notice = notice;
    }

    boolean paused() { return paused; }

    JsonObject status() {
        JsonObject value = new JsonObject();
        value.addProperty("label", label);
        value.addProperty("access", access);
        value.addProperty("state", paused ? "paused" : state);
        // Age is null before the first heartbeat; otherwise it is clamped between 0 and one day in
        // milliseconds.
        if (lastOk == 0L) value.add("age_ms", null);
        else value.addProperty("age_ms", Math.min(86400000L, Math.max(0L, (System.nanoTime() - lastOk) / 1000000L)));
        return value;
    }

    void tick() {
        if (closed || paused) return;
        try {
            JsonObject current = snapshot.get();
            // A missing snapshot or any other version skips the tick silently and leaves the state
            // unchanged.
            if (current == null || !"1.21.11".equals(current.get("version").getAsString())) return;
            if (sid.isEmpty() || key.isEmpty()) {
                if (pendingKey == null) {
                    JsonObject pair = new JsonObject();
                    pair.addProperty("pairing_code", code);
                    JsonObject response = network.send("POST", "/agent/pair", pair, "", "");
                    pendingSid = response.get("server_id").getAsString();
                    pendingKey = response.get("api_key").getAsString();
                    // Both values are cleared if either has the wrong shape, so the next tick
                    // pairs again, and this throw lands in the generic catch.
                    if (!pendingSid.matches("[A-Za-z0-9_-]{10,80}") || !pendingKey.matches("[A-Za-z0-9_-]{43}")) { pendingSid = pendingKey = null; throw new IllegalArgumentException(); }
                }
                // When the save fails, the pending pair is kept and the next tick retries only the
                // save.
                if (!store.save(pendingSid, pendingKey)) {
                    warn("Pairing is waiting for its local credentials to be saved. Check connections.yml; do not replace the primary config.");
                    return;
                }
                sid = pendingSid;
                key = pendingKey;
                pendingKey = null;
                pendingSid = null;
            }
            if (!checked) {
                JsonObject policy = network.send("GET", "/agent/connection-policy", null, sid, key);
                // A missing protocol or any value other than "multi-panel-v1" pauses the session.
                if (!policy.has("protocol") || !"multi-panel-v1".equals(policy.get("protocol").getAsString())) {
                    paused = true;
                    warn("Update this additional dashboard to Voxel Panel 0.3.32 or later before using its connection.");
                    return;
                }
                checked = true;
            }
            network.send("POST", "/agent/heartbeat", PanelPermissions.heartbeat(current, access, label), sid, key);
            lastOk = System.nanoTime();
            state = "connected";
            // Sends at most 10 results per tick; peek comes before poll, so a failed send leaves
            // the result at the head to retry next tick.
            for (int i = 0; i < 10 && !completed.isEmpty(); i++) {
                JsonObject result = completed.peek();
                network.send("POST", "/agent/complete", result, sid, key);
                completed.poll();
            }
            // Stop taking new actions while too many results still wait to be reported.
            if (access.equals("observe") || completed.size() > 40) return;
            // Only moderate and control sessions reach the poll.
            JsonObject poll = network.send("GET", "/agent/poll", null, sid, key);
            JsonArray actions = poll.getAsJsonArray("actions");
            // More than 10 actions rejects the whole batch through the generic catch, and none of
            // them is dispatched.
            if (actions.size() > 10) throw new IllegalArgumentException();
            for (JsonElement raw : actions) {
                JsonObject action = raw.getAsJsonObject();
                int id = action.get("id").getAsInt();
                String type = action.get("type").getAsString();
                JsonObject payload = action.getAsJsonObject("payload");
                // Freshness uses Unix seconds, and a rejected action is still reported as failed
                // so the dashboard gets an answer.
                if (!PanelPermissions.permits(access, type) || !PanelPermissions.fresh(payload, System.currentTimeMillis() / 1000L)) {
                    finish(id, false, "Rejected by the Minecraft-side dashboard access limit or expired review.");
                    continue;
                }
                // The completion may run later or on another thread, and finish ignores it once
                // the session is closed.
                dispatcher.dispatch(action, (actionId, ok, message) -> finish(actionId, ok, message));
            }
        } catch (PanelTransport.Problem error) {
            state = "offline";
            // These statuses pause the session, while any other status, such as 500, only marks it
            // offline and is retried next tick.
            if (error.status == 401 || error.status == 403 || error.status == 404 || error.status == 409 || error.status == 422) {
                paused = true;
                warn("Connection paused. Check this dashboard's saved pairing, access and Voxel Panel 0.3.32 compatibility. Other connections continue.");
            } else warn("Additional dashboard temporarily unavailable. Its requests and credentials remain separate from the primary connection.");
        } catch (Exception ignored) {
            state = "offline";
            warn("Additional dashboard connection needs attention. Check its address/configuration; existing primary connection continues.");
        }
    }

    private void finish(int id, boolean ok, String message) {
        // Results beyond 64 are dropped silently; polling already stops once more than 40 are
        // waiting.
        if (closed || completed.size() >= 64) return;
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("ok", ok);
        result.addProperty("result", PlayerWorkspace.clean(message, 280));
        completed.add(result);
    }

    // Passes on at most one notice per minute.
    private void warn(String message) {
        long now = System.nanoTime();
        // 60_000_000_000 ns is 60 s, and the first warning always passes because lastNotice starts
        // at 0; a warning 30 s after the last one is dropped.
        if (lastNotice == 0L || now - lastNotice > 60_000_000_000L) {
            notice.accept(message);
            lastNotice = now;
        }
    }

    @Override public void close() {
        // Makes later ticks and completions no-ops, and clearing the queue discards results not
        // yet reported.
        closed = true;
        completed.clear();
    }
}
