/*
 * Sends the session's JSON requests over HTTP to one dashboard origin, which is checked and
 * normalized when the transport is built. send accepts only five agent paths, adds bearer and
 * server-ID headers when a key is present, and sends the body with GET or POST. It caps the
 * response size, throws Problem for any non-2xx status, and parses the body as a JSON object.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

final class PanelTransport implements PanelSession.Transport {
    /**
     * Carries the HTTP status so PanelSession can pause on specific codes.
     */
    static class Problem extends Exception {
        final int status;
        Problem(int status) { super("HTTP " + status); this.status = status; }
    }
    private final String origin;
    /**
     * Redirects are never followed, so a 3xx response becomes a Problem; connecting may take at
     * most 5 seconds.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * An invalid origin throws IllegalArgumentException while the transport is being built.
     */
    PanelTransport(String origin) { this.origin = PanelPermissions.origin(origin); }
    @Override public JsonObject send(String method, String path, JsonObject body, String sid, String key) throws Exception {
        // Any path outside this fixed list is refused before a request is built.
        if (!List.of("/agent/pair", "/agent/connection-policy", "/agent/heartbeat", "/agent/poll", "/agent/complete").contains(path)) throw new IllegalArgumentException();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(origin + path)).timeout(Duration.ofSeconds(9)).header("Content-Type", "application/json").header("User-Agent", "VoxelBridge/0.3.32");
        // Pairing passes an empty key, so that request carries no authorization or server-ID
        // header.
        if (!key.isEmpty()) { request.header("Authorization", "Bearer " + key); request.header("X-Server-ID", sid); }
        if (method.equals("POST")) request.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        else if (method.equals("GET")) request.GET();
        else throw new IllegalArgumentException();
        // The size cap applies to every response, including error statuses.
        HttpResponse<byte[]> response = client.send(request.build(), info -> new LimitedBody());
        if (response.statusCode() < 200 || response.statusCode() >= 300) throw new Problem(response.statusCode());
        // A body that is not a JSON object makes getAsJsonObject throw.
        return JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // Caps the response body size before it is buffered in full.
    private static final class LimitedBody implements HttpResponse.BodySubscriber<byte[]> {
        private final HttpResponse.BodySubscriber<byte[]> delegate = HttpResponse.BodySubscribers.ofByteArray();
        private Flow.Subscription subscription;
        /**
         * Running total of bytes across all chunks received so far.
         */
        private int size;

        @Override public CompletionStage<byte[]> getBody() { return delegate.getBody(); }

        @Override public void onSubscribe(Flow.Subscription subscription) {
            this.subscription = subscription;
            delegate.onSubscribe(subscription);
        }

        @Override public void onNext(List<ByteBuffer> items) {
            for (ByteBuffer item : items) size += item.remaining();
            // 262_144 bytes is 256 KiB; once the total passes it, the upstream is cancelled and
            // the delegate fails, so client.send throws instead of returning a body.
            if (size > 262_144) {
                subscription.cancel();
                delegate.onError(new IllegalArgumentException("Dashboard response exceeded its limit"));
                return;
            }
            delegate.onNext(items);
        }

        @Override public void onError(Throwable throwable) { delegate.onError(throwable); }
        @Override public void onComplete() { delegate.onComplete(); }
    }
}
