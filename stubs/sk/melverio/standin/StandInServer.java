/*
 * STAND-IN for the firm's server, which can't be had here. A small HTTP server on 127.0.0.1 that
 * answers the seven actions the app posts to its one endpoint (login, logout, get_stickers,
 * get_journal, get_file, get_out_list, get_out_file) from its own data file, stubs/server-data.json.
 */
package sk.melverio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StandInServer {

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final List<JSONObject> stickers = new ArrayList<>();

    /** Starts the server on the given port (0: a free one), with the data of stubs/server-data.json. */
    public StandInServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "server-data.json")), StandardCharsets.UTF_8));
        // Ages in the data file become times counted back from now, so the app's "last days" filter finds them.
        long now = System.currentTimeMillis();
        JSONArray list = data.getJSONArray("stickers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            stamp(s, now);
            JSONArray children = s.optJSONArray("child");
            for (int j = 0; children != null && j < children.length(); j++) stamp(children.getJSONObject(j), now);
            stickers.add(s);
        }
        stickers.sort((a, b) -> Long.compare(b.optLong("t_reg"), a.optLong("t_reg")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile", this::handle);
        server.start();
    }

    private static void stamp(JSONObject s, long now) throws JSONException {
        long reg = now - s.getLong("age_minutes") * 60000L;
        s.put("t_reg", reg).put("t_edi", reg - 60000L).put("t_last", reg + 120000L);
    }

    /** The address the app's server_address setting takes. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = answer(new JSONObject(read(exchange.getRequestBody()))).toString();
        } catch (JSONException e) {
            byte[] body = ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    JSONObject answer(JSONObject request) throws JSONException {
        String action = request.getString("action");
        JSONObject reply = new JSONObject().put("action", action);
        if (action.equals("login")) return login(request, reply);
        JSONObject user = sessions.get(request.optString("security_token"));
        if (action.equals("logout")) {
            sessions.remove(request.optString("security_token"));
            return reply.put("status", 200);
        }
        if (user == null) return reply.put("status", 403);
        switch (action) {
            case "get_stickers": return getStickers(user, request, reply);
            case "get_journal": return getJournal(user, request, reply);
            case "get_file": return getFile(user, request, reply);
            case "get_out_list": return getOutList(user, request, reply);
            case "get_out_file": return getOutFile(user, request, reply);
            default: return reply.put("status", 400);
        }
    }

    private JSONObject login(JSONObject request, JSONObject reply) throws JSONException {
        JSONObject user = data.getJSONObject("users").optJSONObject(request.optString("username"));
        if (user == null || !user.getString("password").equals(request.optString("password"))) {
            return reply.put("status", 401);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        JSONArray clients = new JSONArray();
        for (int id : ids(user.getJSONArray("clients"))) {
            clients.put(new JSONObject().put("c_id", id).put("c_name", data.getJSONObject("clients").getString(String.valueOf(id))));
        }
        JSONArray partners = new JSONArray();
        for (int id : ids(user.getJSONArray("partners"))) {
            partners.put(new JSONObject().put("p_id", id).put("p_name", data.getJSONObject("partners").getString(String.valueOf(id))));
        }
        return reply.put("status", 200).put("security_token", token).put("admin_access", user.getBoolean("admin"))
                .put("clients", clients).put("partners", partners);
    }

    private static List<Integer> ids(JSONArray array) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) ids.add(array.getInt(i));
        return ids;
    }

    /** The clients a request covers: the one named, or all of the user's for "" (All). */
    private List<Integer> clientsOf(JSONObject user, String clientId) throws JSONException {
        List<Integer> own = ids(user.getJSONArray("clients"));
        if (clientId.isEmpty()) return own;
        List<Integer> one = new ArrayList<>();
        try {
            int id = Integer.parseInt(clientId);
            if (own.contains(id)) one.add(id);
        } catch (NumberFormatException e) {
            // no such client
        }
        return one;
    }

    private JSONObject getStickers(JSONObject user, JSONObject request, JSONObject reply) throws JSONException {
        List<Integer> clients = clientsOf(user, request.optString("c_id"));
        JSONObject query = request.optJSONObject("query");
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject s : stickers) {
            if (clients.contains(s.getInt("c_id")) && matches(s, query)) matched.add(s);
        }
        int offset = request.getInt("offset");
        int limit = request.getInt("limit");
        JSONArray page = new JSONArray();
        for (int i = offset; i < matched.size() && i < offset + limit; i++) page.put(matched.get(i));
        int outbox = 0;
        for (int id : clients) outbox += outFiles(id).length();
        return reply.put("status", 200).put("c_id", request.optString("c_id")).put("total_rec", matched.size())
                .put("limit", limit).put("offset", offset).put("count_outbox", outbox).put("stickers", page);
    }

    private boolean matches(JSONObject s, JSONObject query) throws JSONException {
        if (query == null) return true;
        if (query.has("sid") && s.getInt("sid") != query.getInt("sid")) return false;
        if (query.has("rid") && s.getInt("rid") != query.getInt("rid")) return false;
        if (query.has("time_from") && s.getLong("t_reg") < query.getLong("time_from")) return false;
        if (query.has("time_to") && s.getLong("t_reg") > query.getLong("time_to")) return false;
        if (query.has("m_type") && !s.getString("m_type").equalsIgnoreCase(query.getString("m_type"))) return false;
        if (query.has("id") && s.getInt("id") != query.getInt("id")) return false;
        if (query.has("state") && !s.getString("state").startsWith(data.getJSONArray("states").getString(query.getInt("state")))) return false;
        return !query.has("f_name") || s.getString("f_name").toLowerCase(Locale.ROOT).contains(query.getString("f_name").toLowerCase(Locale.ROOT));
    }

    /** The sticker whose key ("id", or "id_h" for its input file) is that id, a parent or a child, among the user's clients. */
    private JSONObject findSticker(JSONObject user, String key, int id) throws JSONException {
        List<Integer> own = ids(user.getJSONArray("clients"));
        for (JSONObject s : stickers) {
            if (!own.contains(s.getInt("c_id"))) continue;
            if (s.getInt(key) == id) return s;
            JSONArray children = s.optJSONArray("child");
            for (int j = 0; children != null && j < children.length(); j++) {
                if (children.getJSONObject(j).getInt(key) == id) return children.getJSONObject(j);
            }
        }
        return null;
    }

    private JSONObject getJournal(JSONObject user, JSONObject request, JSONObject reply) throws JSONException {
        int id = request.getInt("id");
        JSONObject sticker = findSticker(user, "id", id);
        if (sticker == null) return reply.put("status", 204);
        JSONArray lines = new JSONArray();
        JSONArray journal = sticker.optJSONArray("journal");
        for (int i = 0; journal != null && i < journal.length(); i++) {
            JSONObject line = new JSONObject(journal.getJSONObject(i).toString());
            line.put("time", sticker.getLong("t_reg") + line.getLong("after_minutes") * 60000L);
            line.remove("after_minutes");
            lines.put(line);
        }
        return reply.put("status", 200).put("id", id).put("journal_lines", lines);
    }

    private JSONObject getFile(JSONObject user, JSONObject request, JSONObject reply) throws JSONException {
        // The sender's (input) file is asked for by its own id, the sticker's id_h; the output file by the sticker's id.
        String type = request.optString("f_type");
        JSONObject sticker = findSticker(user, type.equals("input") ? "id_h" : "id", request.getInt("id"));
        String name = request.getString("f_name");
        JSONObject files = data.getJSONObject("files");
        String file = sticker == null ? null : sticker.optJSONObject("files") == null ? null
                : sticker.getJSONObject("files").optString(type, null);
        if (file == null || !files.has(file)) return reply.put("status", 204);
        return reply.put("status", 200).put("id", request.getInt("id")).put("f_name", name).put("f_content", files.getString(file));
    }

    private JSONArray outFiles(int clientId) throws JSONException {
        JSONArray files = data.getJSONObject("outbox").optJSONArray(String.valueOf(clientId));
        return files == null ? new JSONArray() : files;
    }

    private JSONObject getOutList(JSONObject user, JSONObject request, JSONObject reply) throws JSONException {
        int clientId = request.getInt("c_id");
        if (!ids(user.getJSONArray("clients")).contains(clientId)) return reply.put("status", 403);
        JSONArray own = outFiles(clientId);
        if (own.length() == 0) return reply.put("status", 204);
        long now = System.currentTimeMillis() / 1000;
        JSONArray list = new JSONArray();
        for (int i = 0; i < own.length(); i++) {
            JSONObject f = own.getJSONObject(i);
            String content = data.getJSONObject("files").getString(f.getString("file"));
            list.put(new JSONObject().put("f_name", f.getString("f_name")).put("f_date", now - f.getLong("age_minutes") * 60)
                    .put("f_size", content.getBytes(StandardCharsets.UTF_8).length));
        }
        return reply.put("status", 200).put("c_id", clientId).put("count", list.length()).put("files", list);
    }

    private JSONObject getOutFile(JSONObject user, JSONObject request, JSONObject reply) throws JSONException {
        int clientId = request.getInt("c_id");
        String name = request.getString("f_name");
        if (!ids(user.getJSONArray("clients")).contains(clientId)) return reply.put("status", 403);
        JSONArray own = outFiles(clientId);
        for (int i = 0; i < own.length(); i++) {
            if (own.getJSONObject(i).getString("f_name").equals(name)) {
                return reply.put("status", 200).put("c_id", clientId).put("f_name", name)
                        .put("f_content", data.getJSONObject("files").getString(own.getJSONObject(i).getString("file")));
            }
        }
        return reply.put("status", 204);
    }
}
