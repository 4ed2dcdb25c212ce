/*
 * Stand-in for the push-notification service at https://api.notifications.example/api/1.3/, which
 * can't be had here: an HTTP server on this machine, its state in memory. It knows one app
 * (consumer id, API key, HMAC key) and refuses a request whose keys or signature don't match with
 * 401. It keeps subscribers by device token, with their channels and time slots, and the
 * catalogue of channels and in-app campaigns that it is given. start() points HttpRequest's
 * connections to api.notifications.example at it.
 */
package com.dalsanex.stubs;

import com.dalsanex.hcnxbase.HCNXBase;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the notification API from in-memory channels, campaigns and subscribers on a loopback
 * HTTP server; after start(), HttpRequest connections to the service host are sent there until
 * stop() clears the connection factory. Each request merges query and body parameters, then gives
 * 404 for an unknown endpoint. It gives 401 unless the API key and consumer id headers match and
 * the signature header equals the hex HMAC-SHA256 of that endpoint's listed parameters, sorted by
 * name and joined as name=value with '&'. Otherwise answer() builds the JSON reply while holding
 * the object's lock, and bad input gives 400. A device token not seen before creates a subscriber,
 * and one counter numbers campaigns, subscribers and time slots.
 */
public final class NotificationService {
    private static final String HOST = "api.notifications.example";
    private static final String PATH = "/api/1.3/";
    private static final Map<String, List<String>> SIGNED = new HashMap<>();

    static {
        List<String> token = Arrays.asList("device_token");
        SIGNED.put("get_channels", token);
        SIGNED.put("get_campaigns", token);
        SIGNED.put("get_hours", token);
        SIGNED.put("manage_hours", token);
        SIGNED.put("manage_channels", Arrays.asList("device_token", "sub_codes", "unsub_codes"));
        SIGNED.put("subscribe_to_channels", Arrays.asList("device_token", "channels_codes"));
        SIGNED.put("unsubscribe_to_channels", Arrays.asList("device_token", "channels_codes"));
    }

    private static final class Subscriber {
        final String id;
        final Set<String> channels = new LinkedHashSet<>();
        final Map<String, JsonObject> slots = new LinkedHashMap<>();

        Subscriber(String id) {
            this.id = id;
        }
    }

    private final String consumerId;
    private final String apiKey;
    private final String hmacKey;
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final List<JsonObject> campaigns = new ArrayList<>();
    private final Map<String, Subscriber> subscribers = new HashMap<>();
    private int lastId;
    private HttpServer server;

    public NotificationService(String consumerId, String apiKey, String hmacKey) {
        this.consumerId = consumerId;
        this.apiKey = apiKey;
        this.hmacKey = hmacKey;
    }

    public synchronized void addChannel(String code, String name) {
        channels.put(code, name);
    }

    /**
     * Dates as "yyyy-MM-dd HH:mm:ss".
     */
    public synchronized void addCampaign(String channel, String title, String message, String startDate, String endDate) {
        JsonObject campaign = new JsonObject();
        campaign.addProperty("id", String.valueOf(++lastId));
        campaign.addProperty("channel", channel);
        campaign.addProperty("title", title);
        campaign.addProperty("message", message);
        campaign.addProperty("start_date", startDate);
        campaign.addProperty("end_date", endDate);
        campaigns.add(campaign);
    }

    /**
     * Listens on a free local port, and points HttpRequest's connections to the service's host here.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        final URL local = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), "/");
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                return (HttpURLConnection) redirect(url).openConnection();
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) redirect(url).openConnection(proxy);
            }

            private URL redirect(URL url) throws IOException {
                return HOST.equals(url.getHost()) ? new URL(local, url.getFile()) : url;
            }
        });
    }

    public void stop() {
        HttpRequest.setConnectionFactory(null);
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        int status;
        String body;
        if (!SIGNED.containsKey(endpoint)) {
            status = 404;
            body = error("unknown endpoint " + endpoint);
        } else if (!authorized(exchange, SIGNED.get(endpoint), params)) {
            status = 401;
            body = error("bad key or signature");
        } else {
            try {
                status = 200;
                body = answer(endpoint, params).toString();
            } catch (IllegalArgumentException e) {
                status = 400;
                body = error(e.getMessage());
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(String endpoint, Map<String, String> params) {
        String token = params.get("device_token");
        Subscriber subscriber = null;
        if (token != null) {
            subscriber = subscribers.get(token);
            if (subscriber == null) {
                subscriber = new Subscriber(String.valueOf(++lastId));
                subscribers.put(token, subscriber);
            }
        } else if (!endpoint.startsWith("get_")) {
            throw new IllegalArgumentException("device_token is required");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("sub_id", subscriber == null ? null : subscriber.id);
        switch (endpoint) {
            case "get_channels":
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> channel : channels.entrySet()) {
                    JsonObject segment = new JsonObject();
                    segment.addProperty("code", channel.getKey());
                    segment.addProperty("name", channel.getValue());
                    segment.addProperty("subscribed", subscriber != null && subscriber.channels.contains(channel.getKey()));
                    list.add(segment);
                }
                reply.add("channels", list);
                break;
            case "manage_channels":
                subscriber.channels.addAll(codes(params.get("sub_codes")));
                subscriber.channels.removeAll(codes(params.get("unsub_codes")));
                break;
            case "subscribe_to_channels":
                subscriber.channels.addAll(codes(params.get("channels_codes")));
                break;
            case "unsubscribe_to_channels":
                subscriber.channels.removeAll(codes(params.get("channels_codes")));
                break;
            case "get_campaigns":
                JsonArray shown = new JsonArray();
                for (JsonObject campaign : campaigns) {
                    if (subscriber != null && subscriber.channels.contains(campaign.get("channel").getAsString())) {
                        shown.add(campaign);
                    }
                }
                reply.add("campaigns", shown);
                break;
            case "manage_hours":
                String unsub = params.get("unsub_hours");
                if (unsub != null) {
                    subscriber.slots.keySet().removeAll(Arrays.asList(unsub.split(";")));
                }
                String sub = params.get("sub_hours");
                if (sub != null) {
                    JsonArray added;
                    try {
                        added = JsonParser.parseString(sub).getAsJsonArray();
                    } catch (RuntimeException e) {
                        throw new IllegalArgumentException("sub_hours is not a JSON array");
                    }
                    for (JsonElement slot : added) {
                        JsonObject stored = slot.getAsJsonObject().deepCopy();
                        stored.addProperty("id", String.valueOf(++lastId));
                        subscriber.slots.put(stored.get("id").getAsString(), stored);
                    }
                }
                // fall through: the reply is the slots that now stand
            case "get_hours":
                JsonArray slots = new JsonArray();
                if (subscriber != null) {
                    for (JsonObject slot : subscriber.slots.values()) {
                        slots.add(slot);
                    }
                }
                reply.add("timeslots", slots);
                break;
        }
        return reply;
    }

    /**
     * The known channel codes among the ';'-joined ones.
     */
    private List<String> codes(String joined) {
        List<String> codes = new ArrayList<>();
        for (String code : joined == null ? new String[0] : joined.split(";")) {
            if (channels.containsKey(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    private boolean authorized(HttpExchange exchange, List<String> signedNames, Map<String, String> params) {
        TreeMap<String, String> signed = new TreeMap<>();
        for (String name : signedNames) {
            if (params.containsKey(name)) {
                signed.put(name, params.get(name));
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder expected = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                expected.append(String.format("%02x", b));
            }
            return apiKey.equals(exchange.getRequestHeaders().getFirst(HCNXBase.HEADER_API_KEY))
                    && consumerId.equals(exchange.getRequestHeaders().getFirst(HCNXBase.HEADER_CONSUMER_ID))
                    && expected.toString().equals(exchange.getRequestHeaders().getFirst(HCNXBase.HEADER_SIGNATURE));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }
}
