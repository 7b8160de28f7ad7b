/*
 * Stand-in for the team backend of the TeamUp app: the team telephone API that
 * connection/client/TeamTelephoneClient and BackendBootstrapClient call (login, ACL, teams, members
 * and their states, reachability slots, team messages, alarm numbers, call requests, clients, tasks,
 * reports with media) and the photo and /images URLs that Picasso loads.
 *
 * One in-memory state, seeded at start from a JSON file (stubs/backend/seed.json), changed by every
 * call the app makes and read back by later calls. Every call but /backends.php and /login needs the
 * X-SESSION_ID header of a session from /login and gets 403 without a valid one. Error answers carry
 * a JSON body {"error": "..."}.
 *
 * Run alone: java -cp gson-2.10.1.jar stubs/backend/TeamBackendStub.java <port> <seed.json>
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TeamBackendStub {

    private static final String SESSION_HEADER = "X-SESSION_ID";
    private static final List<String> ACL_KEYS = List.of("teams", "clients", "clientReports", "tasks",
            "teamTelephoneBasic", "teamTelephoneAdvanced", "chat", "videoChat");
    /** The TaskDTO field names that PUT /tasks/{id}/{field} accepts. */
    private static final Set<String> TASK_FIELDS = Set.of("status", "description", "plannedStartVisitTime",
            "plannedEndVisitTime", "authorUuid", "relatedClientUuid", "assignedTeamMemberUuid", "assignedTeamUuid",
            "realizedStartTravelLocation", "realizedStartTravelTime", "realizedStartVisitTime",
            "realizedEndVisitTime", "realizedVisitLocation");
    /** Seed times: "now", "now+2h", "now-90m" (units s, m, h, d) become epoch ms at start. */
    private static final Pattern NOW = Pattern.compile("now(?:([+-]\\d+)([smhd]))?");

    /** A stored user: the UserDTO fields without REACHABILITY, per-team reachability, ACL, photo. */
    private static class User {
        JsonObject dto;
        final Map<String, String> reachability = new LinkedHashMap<>();
        JsonObject acl;
        Blob photo;
    }

    /** A stored client: the ClientDTO fields, the teams it belongs to, its photo. */
    private static class Client {
        JsonObject dto;
        final List<String> teams = new ArrayList<>();
        Blob photo;
    }

    private record Blob(String contentType, byte[] bytes) {
    }

    private record Reply(int status, String contentType, byte[] body) {
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private boolean log;
    private boolean sessionsHonoured = true;

    private final Map<String, JsonObject> teams = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, JsonObject> tasks = new LinkedHashMap<>();
    /** ReportDTO fields plus "media", a list of ReportMediaDTO. */
    private final Map<String, JsonObject> reports = new LinkedHashMap<>();
    private final Map<String, Blob> images = new HashMap<>();
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private final Map<String, String> messageTeams = new HashMap<>();
    /** SlotDTO fields (start/end in epoch seconds) plus "user" and "teamId". */
    private final List<JsonObject> slots = new ArrayList<>();
    private JsonArray alarmNumbers = new JsonArray();
    private final List<String> callRequests = new ArrayList<>();

    /**
     * @param port the port to listen on at 127.0.0.1, 0 for any free port
     * @param seed the seed data (see seed.json)
     */
    public TeamBackendStub(int port, Reader seed) {
        this.requestedPort = port;
        seed(JsonParser.parseReader(seed).getAsJsonObject());
    }

    public TeamBackendStub(int port, Path seedFile) throws IOException {
        this.requestedPort = port;
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seedFile = Paths.get(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        TeamBackendStub stub = new TeamBackendStub(port, seedFile);
        stub.log = true;
        stub.start();
        System.out.println("Team backend stand-in listening on " + stub.getUrl() + ", seeded from " + seedFile);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The bound port (the free port chosen when started with 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app uses, without a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ------------------------------------------------------------------ seed

    private void seed(JsonObject seed) {
        JsonObject s = resolveTimes(seed, System.currentTimeMillis()).getAsJsonObject();
        for (JsonElement e : s.getAsJsonArray("teams")) {
            teams.put(str(e.getAsJsonObject(), "uuid"), e.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.acl = o.has("acl") ? o.remove("acl").getAsJsonObject() : new JsonObject();
            for (Map.Entry<String, JsonElement> t : o.remove("teams").getAsJsonObject().entrySet()) {
                u.reachability.put(t.getKey(), t.getValue().getAsString());
            }
            for (String field : List.of("address", "gcmkey", "states")) {
                if (!o.has(field)) {
                    o.add(field, field.equals("states") ? new JsonArray() : JsonNull.INSTANCE);
                }
            }
            u.dto = o;
            users.put(str(o, "uuid"), u);
        }
        for (JsonElement e : s.getAsJsonArray("clients")) {
            JsonObject o = e.getAsJsonObject();
            Client c = new Client();
            o.remove("teams").getAsJsonArray().forEach(t -> c.teams.add(t.getAsString()));
            c.dto = o;
            clients.put(str(o, "uuid"), c);
        }
        for (JsonElement e : s.getAsJsonArray("tasks")) {
            tasks.put(str(e.getAsJsonObject(), "uuid"), e.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("reports")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("media")) {
                o.add("media", new JsonArray());
            }
            reports.put(str(o, "uuid"), o);
        }
        for (JsonElement e : s.getAsJsonArray("images")) {
            JsonObject o = e.getAsJsonObject();
            images.put(str(o, "path"), new Blob(str(o, "contentType"), Base64.getDecoder().decode(str(o, "base64"))));
        }
        for (Map.Entry<String, JsonElement> t : s.getAsJsonObject("messages").entrySet()) {
            for (JsonElement e : t.getValue().getAsJsonArray()) {
                messages.put(str(e.getAsJsonObject(), "uuid"), e.getAsJsonObject());
                messageTeams.put(str(e.getAsJsonObject(), "uuid"), t.getKey());
            }
        }
        for (JsonElement e : s.getAsJsonArray("slots")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("start", o.get("start").getAsLong() / 1000);
            o.addProperty("end", o.get("end").getAsLong() / 1000);
            slots.add(o);
        }
        alarmNumbers = s.getAsJsonArray("alarmNumbers");
    }

    private static JsonElement resolveTimes(JsonElement e, long now) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            o.entrySet().forEach(entry -> entry.setValue(resolveTimes(entry.getValue(), now)));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolveTimes(a.get(i), now));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = NOW.matcher(e.getAsString());
            if (m.matches()) {
                long unit = m.group(2) == null ? 0 : Map.of("s", 1000L, "m", 60_000L, "h", 3_600_000L, "d", 86_400_000L).get(m.group(2));
                return new JsonPrimitive(now + (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * unit));
            }
        }
        return e;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String method = ex.getRequestMethod();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String[] path = Arrays.stream(ex.getRequestURI().getRawPath().split("/"))
                    .filter(s -> !s.isEmpty())
                    .map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8))
                    .toArray(String[]::new);
            Map<String, String> query = new HashMap<>();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            reply = route(method, path, query, body, ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestHeaders().getFirst(SESSION_HEADER));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            reply = error(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        if (log) {
            System.out.println(method + " " + ex.getRequestURI() + " -> " + reply.status());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** True when the method matches and each path segment equals its pattern part ("*" matches any). */
    private static boolean is(String m, String[] p, String method, String... pattern) {
        if (!m.equals(method) || p.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) {
                return false;
            }
        }
        return true;
    }

    private synchronized Reply route(String m, String[] p, Map<String, String> q, byte[] body, String contentType, String session) {
        if (is(m, p, "GET", "backends.php")) return backends();
        if (is(m, p, "GET", "login")) return login(q.get("uuid"), q.get("pass"));

        String me = session == null ? null : sessions.get(session);
        if (me == null || !sessionsHonoured) return error(403, "missing or invalid session");

        if (is(m, p, "GET", "acl")) return acl(me);
        if (is(m, p, "GET", "team")) return myTeams(me);
        if (is(m, p, "GET", "team", "status", "*")) return teamStatus(p[2]);
        if (is(m, p, "PUT", "team", "member")) return changeOwnUser(me, body);
        if (is(m, p, "GET", "team", "member", "*", "photo")) return users.containsKey(p[2]) ? photo(users.get(p[2]).photo) : notFound("user", p[2]);
        if (is(m, p, "POST", "team", "member", "*", "photo")) return uploadUserPhoto(p[2], contentType, body);
        if (is(m, p, "POST", "team", "callTeam", "*")) return callRequest("callTeam", p[2]);
        if (is(m, p, "GET", "team", "teamMessage", "*")) return messages(p[2], q.get("since"));
        if (is(m, p, "POST", "team", "teamMessage", "*")) return createMessage(me, p[2], body);
        if (is(m, p, "PUT", "team", "*", "teamMessage", "*")) return updateMessage(p[1], p[3], body);
        if (is(m, p, "GET", "team", "*", "teamTelephone")) return teamTelephone(p[1]);
        if (is(m, p, "GET", "askatars", "*", "slots")) return slots(p[1], q);
        if (is(m, p, "POST", "askatars", "*", "slots")) return setSlot(p[1], q.get("teamId"), body);
        if (is(m, p, "GET", "alarmNumbers")) return json(alarmNumbers);
        if (is(m, p, "POST", "client", "callClient", "*")) return callRequest("callClient", p[2]);
        if (is(m, p, "POST", "client", "callRelationOfClient", "*")) return callRequest("callRelationOfClient", p[2]);
        if (is(m, p, "GET", "client", "team", "*")) return clientsOfTeam(p[2]);
        if (is(m, p, "GET", "client", "*", "photo")) return clients.containsKey(p[1]) ? photo(clients.get(p[1]).photo) : notFound("client", p[1]);
        if (is(m, p, "POST", "client", "*", "photo")) return uploadClientPhoto(p[1], contentType, body);
        if (is(m, p, "PUT", "client", "*")) return updateClient(p[1], body);
        if (is(m, p, "GET", "tasks", "mine")) return tasksWhere("assignedTeamMemberUuid", me);
        if (is(m, p, "GET", "tasks", "team", "*")) return teams.containsKey(p[2]) ? tasksWhere("assignedTeamUuid", p[2]) : notFound("team", p[2]);
        if (is(m, p, "POST", "tasks")) return createTask(body);
        if (is(m, p, "PUT", "tasks", "*")) return updateTask(p[1], body);
        if (is(m, p, "PUT", "tasks", "*", "*")) return updateTaskField(p[1], p[2], body);
        if (is(m, p, "GET", "clients", "*", "reports")) return reportsOfClient(p[1]);
        if (is(m, p, "POST", "clients", "*", "reports")) return createReport(me, p[1], body);
        if (is(m, p, "PUT", "clients", "*", "reports", "*")) return updateReport(p[1], p[3], body);
        if (is(m, p, "GET", "clients", "*", "reports", "*", "media")) return reportMedia(p[1], p[3]);
        if (is(m, p, "POST", "clients", "*", "reports", "*", "media")) return uploadReportMedia(p[1], p[3], contentType, body);
        if (m.equals("GET") && p.length > 1 && p[0].equals("images")) {
            Blob image = images.get(String.join("/", Arrays.copyOfRange(p, 1, p.length)));
            return image != null ? photo(image) : notFound("image", String.join("/", p));
        }
        return error(404, "no route for " + m + " /" + String.join("/", p));
    }

    // ------------------------------------------------------------------ login, ACL, teams, users

    private Reply backends() {
        JsonObject endpoint = new JsonObject();
        endpoint.addProperty("url", getUrl());
        endpoint.addProperty("name", "local");
        endpoint.addProperty("desc", "TeamUp backend stand-in");
        JsonArray list = new JsonArray();
        list.add(endpoint);
        return json(list);
    }

    /** 404 for an unknown user or a password hash that differs from the stored one. */
    private Reply login(String uuid, String pass) {
        User u = uuid == null ? null : users.get(uuid);
        if (u == null || pass == null || !pass.equals(str(u.dto, "passwordHash"))) {
            return error(404, "unknown user or wrong password");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, uuid);
        JsonObject o = new JsonObject();
        o.addProperty(SESSION_HEADER, session);
        return json(o);
    }

    /** All 8 keys as JSON booleans; a key missing from the user's seed is false. */
    private Reply acl(String me) {
        JsonObject acl = users.get(me).acl;
        JsonObject o = new JsonObject();
        for (String key : ACL_KEYS) {
            o.addProperty(key, acl.has(key) && acl.get(key).getAsBoolean());
        }
        return json(o);
    }

    private JsonObject teamDto(String teamId) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", teamId);
        o.addProperty("name", str(teams.get(teamId), "name"));
        return o;
    }

    private Reply myTeams(String me) {
        JsonArray list = new JsonArray();
        users.get(me).reachability.keySet().forEach(t -> list.add(teamDto(t)));
        return json(list);
    }

    /** 404 when the team has no team phone number. */
    private Reply teamTelephone(String teamId) {
        JsonObject team = teams.get(teamId);
        if (team == null || str(team, "phoneNumber") == null) {
            return notFound("team telephone", teamId);
        }
        JsonObject o = new JsonObject();
        for (String field : List.of("phoneNumber", "phoneNumberAlias", "adapterId")) {
            o.add(field, team.has(field) ? team.get(field) : JsonNull.INSTANCE);
        }
        return json(o);
    }

    private Reply teamStatus(String teamId) {
        if (!teams.containsKey(teamId)) {
            return notFound("team", teamId);
        }
        JsonArray list = new JsonArray();
        users.values().stream().filter(u -> u.reachability.containsKey(teamId)).forEach(u -> list.add(userDto(u, teamId)));
        return json(list);
    }

    /**
     * The UserDTO of a user: no password hash, the stored states, with the REACHABILITY state of
     * the given team first (none when teamId is null), and the user's teams.
     */
    private JsonObject userDto(User u, String teamId) {
        JsonObject dto = u.dto.deepCopy();
        dto.add("passwordHash", JsonNull.INSTANCE);
        JsonArray states = new JsonArray();
        if (teamId != null) {
            JsonObject reachability = new JsonObject();
            reachability.addProperty("uuid", 100);
            reachability.addProperty("name", "Reachability");
            reachability.addProperty("value", reachability(u, teamId));
            reachability.addProperty("share", true);
            states.add(reachability);
        }
        states.addAll(u.dto.getAsJsonArray("states"));
        dto.add("states", states);
        JsonArray teamUuids = new JsonArray();
        u.reachability.keySet().forEach(teamUuids::add);
        dto.add("teamUuids", teamUuids);
        return dto;
    }

    /** The text of the user's latest slot for the team that covers now, else the seeded value. */
    private String reachability(User u, String teamId) {
        long now = System.currentTimeMillis() / 1000;
        for (int i = slots.size() - 1; i >= 0; i--) {
            JsonObject s = slots.get(i);
            if (str(u.dto, "uuid").equals(str(s, "user")) && teamId.equals(str(s, "teamId"))
                    && num(s, "start") <= now && now < num(s, "end")) {
                String text = str(s, "text");
                return "com.ask-cs.State.Available".equalsIgnoreCase(text) ? "REACHABLE"
                        : "com.ask-cs.State.Unavailable".equalsIgnoreCase(text) ? "UNREACHABLE"
                        : "secondline".equals(text) ? "SECOND_LINE" : "POSSIBLY_REACHABLE";
            }
        }
        return u.reachability.get(teamId);
    }

    /**
     * Stores the session user's names, phone, address and password hash when sent non-null, the
     * gcmkey as sent (null on logout), and each sent state by name. REACHABILITY is per team and
     * kept by the server, so a sent one is ignored.
     */
    private Reply changeOwnUser(String me, byte[] body) {
        JsonObject in = object(body);
        JsonObject dto = users.get(me).dto;
        for (String field : List.of("firstName", "lastName", "phone", "address", "passwordHash")) {
            if (in.has(field) && !in.get(field).isJsonNull()) {
                dto.add(field, in.get(field));
            }
        }
        if (in.has("gcmkey")) {
            dto.add("gcmkey", in.get("gcmkey"));
        }
        if (in.has("states") && in.get("states").isJsonArray()) {
            JsonArray stored = dto.getAsJsonArray("states");
            for (JsonElement e : in.getAsJsonArray("states")) {
                String name = str(e.getAsJsonObject(), "name");
                if (name == null || name.equalsIgnoreCase("Reachability")) {
                    continue;
                }
                int i = 0;
                while (i < stored.size() && !name.equalsIgnoreCase(str(stored.get(i).getAsJsonObject(), "name"))) {
                    i++;
                }
                if (i < stored.size()) {
                    stored.set(i, e);
                } else {
                    stored.add(e);
                }
            }
        }
        return ok();
    }

    private Reply uploadUserPhoto(String uuid, String contentType, byte[] body) {
        User u = users.get(uuid);
        if (u == null) {
            return notFound("user", uuid);
        }
        Blob file = filePart(contentType, body);
        if (file == null) {
            return error(400, "multipart part 'file' missing");
        }
        u.photo = file;
        return ok();
    }

    // ------------------------------------------------------------------ slots

    /** The user's slots (of the teamId, when given) overlapping [start, end) in epoch seconds. */
    private Reply slots(String uuid, Map<String, String> q) {
        if (!users.containsKey(uuid)) {
            return notFound("user", uuid);
        }
        long start = q.containsKey("start") ? Long.parseLong(q.get("start")) : Long.MIN_VALUE;
        long end = q.containsKey("end") ? Long.parseLong(q.get("end")) : Long.MAX_VALUE;
        String teamId = q.get("teamId");
        JsonArray list = new JsonArray();
        for (JsonObject s : slots) {
            if (uuid.equals(str(s, "user")) && (teamId == null || teamId.equals(str(s, "teamId")))
                    && num(s, "start") < end && num(s, "end") > start) {
                list.add(slotDto(s));
            }
        }
        return json(list);
    }

    private static JsonObject slotDto(JsonObject s) {
        JsonObject o = new JsonObject();
        for (String field : List.of("start", "end", "recursive", "text")) {
            o.add(field, s.has(field) ? s.get(field) : JsonNull.INSTANCE);
        }
        return o;
    }

    /** A second post of the same user, team, start and end replaces the first. */
    private Reply setSlot(String uuid, String teamId, byte[] body) {
        if (!users.containsKey(uuid)) {
            return notFound("user", uuid);
        }
        if (teamId == null || !teams.containsKey(teamId)) {
            return notFound("team", teamId);
        }
        JsonObject slot = slotDto(object(body));
        slot.addProperty("user", uuid);
        slot.addProperty("teamId", teamId);
        slots.removeIf(s -> uuid.equals(str(s, "user")) && teamId.equals(str(s, "teamId"))
                && num(s, "start") == num(slot, "start") && num(s, "end") == num(slot, "end"));
        slots.add(slot);
        return ok();
    }

    // ------------------------------------------------------------------ messages

    /** The team's messages with sendTime >= since (ms), oldest first. */
    private Reply messages(String teamId, String since) {
        if (!teams.containsKey(teamId)) {
            return notFound("team", teamId);
        }
        long from = since == null ? 0 : Long.parseLong(since);
        JsonArray list = new JsonArray();
        messages.values().stream()
                .filter(msg -> teamId.equals(messageTeams.get(str(msg, "uuid"))) && num(msg, "sendTime") >= from)
                .sorted(Comparator.comparingLong(msg -> num(msg, "sendTime")))
                .forEach(list::add);
        return json(list);
    }

    /** Keeps the uuid the app sent; a second post of that uuid changes nothing. Only members may post. */
    private Reply createMessage(String me, String teamId, byte[] body) {
        if (!teams.containsKey(teamId) || !users.get(me).reachability.containsKey(teamId)) {
            return notFound("team", teamId);
        }
        JsonObject msg = object(body);
        String uuid = str(msg, "uuid") != null ? str(msg, "uuid") : UUID.randomUUID().toString();
        if (!messages.containsKey(uuid)) {
            msg.addProperty("uuid", uuid);
            if (str(msg, "senderUuid") == null) {
                msg.addProperty("senderUuid", me);
            }
            if (num(msg, "sendTime") == 0) {
                msg.addProperty("sendTime", System.currentTimeMillis());
            }
            if (num(msg, "creationTime") == 0) {
                msg.addProperty("creationTime", num(msg, "sendTime"));
            }
            messages.put(uuid, msg);
            messageTeams.put(uuid, teamId);
        }
        return createResult(uuid);
    }

    /**
     * Stores calleeId and eventType (call event, with the callee's name) and handledBy (alarm) as
     * sent, null included.
     */
    private Reply updateMessage(String teamId, String uuid, byte[] body) {
        JsonObject msg = messages.get(uuid);
        if (msg == null || !teamId.equals(messageTeams.get(uuid))) {
            return notFound("message", uuid);
        }
        JsonObject in = object(body);
        for (String field : List.of("calleeId", "eventType", "handledBy")) {
            if (in.has(field)) {
                msg.add(field, in.get(field));
            }
        }
        if (in.has("calleeId")) {
            User callee = str(in, "calleeId") == null ? null : users.get(str(in, "calleeId"));
            msg.addProperty("calleeName", callee == null ? null : str(callee.dto, "firstName") + " " + str(callee.dto, "lastName"));
        }
        return ok();
    }

    // ------------------------------------------------------------------ calls and clients

    private Reply callRequest(String kind, String target) {
        callRequests.add(kind + " " + target);
        return ok();
    }

    private Reply clientsOfTeam(String teamId) {
        if (!teams.containsKey(teamId)) {
            return notFound("team", teamId);
        }
        JsonArray list = new JsonArray();
        clients.values().stream().filter(c -> c.teams.contains(teamId)).forEach(c -> list.add(c.dto));
        return json(list);
    }

    private Reply updateClient(String uuid, byte[] body) {
        Client c = clients.get(uuid);
        if (c == null) {
            return notFound("client", uuid);
        }
        merge(c.dto, object(body), "uuid");
        return ok();
    }

    private Reply uploadClientPhoto(String uuid, String contentType, byte[] body) {
        Client c = clients.get(uuid);
        if (c == null) {
            return notFound("client", uuid);
        }
        Blob file = filePart(contentType, body);
        if (file == null) {
            return error(400, "multipart part 'file' missing");
        }
        c.photo = file;
        return ok();
    }

    // ------------------------------------------------------------------ tasks

    private Reply tasksWhere(String field, String value) {
        JsonArray list = new JsonArray();
        tasks.values().stream().filter(t -> value.equals(str(t, field))).forEach(list::add);
        return json(list);
    }

    /**
     * Keeps the uuid the app sent; a second post of that uuid changes nothing. A task without a team
     * gets its client's team. A planned task that overlaps another is refused (see overlap).
     */
    private Reply createTask(byte[] body) {
        JsonObject task = object(body);
        String uuid = str(task, "uuid") != null ? str(task, "uuid") : UUID.randomUUID().toString();
        task.addProperty("uuid", uuid);
        Client client = clients.get(str(task, "relatedClientUuid"));
        if (str(task, "assignedTeamUuid") == null && client != null && !client.teams.isEmpty()) {
            task.addProperty("assignedTeamUuid", client.teams.get(0));
        }
        String overlapping = tasks.containsKey(uuid) ? null : overlap(task);
        if (overlapping != null) {
            return error(409, "task overlaps task " + overlapping);
        }
        tasks.putIfAbsent(uuid, task);
        return createResult(uuid);
    }

    /** A change that makes the planned task overlap another is refused (see overlap). */
    private Reply updateTask(String uuid, byte[] body) {
        JsonObject task = tasks.get(uuid);
        if (task == null) {
            return notFound("task", uuid);
        }
        JsonObject changed = task.deepCopy();
        merge(changed, object(body), "uuid");
        String overlapping = overlap(changed);
        if (overlapping != null) {
            return error(409, "task overlaps task " + overlapping);
        }
        tasks.put(uuid, changed);
        return ok();
    }

    /**
     * The uuid of another planned task (status 2) of the same client or the same assigned member
     * whose planned time overlaps that of this planned task, or null.
     */
    private String overlap(JsonObject task) {
        if (!isPlanned(task)) {
            return null;
        }
        long start = num(task, "plannedStartVisitTime");
        long end = num(task, "plannedEndVisitTime");
        for (JsonObject other : tasks.values()) {
            if (str(other, "uuid").equals(str(task, "uuid")) || !isPlanned(other)) {
                continue;
            }
            boolean sameClient = str(task, "relatedClientUuid") != null && str(task, "relatedClientUuid").equals(str(other, "relatedClientUuid"));
            boolean sameMember = str(task, "assignedTeamMemberUuid") != null && str(task, "assignedTeamMemberUuid").equals(str(other, "assignedTeamMemberUuid"));
            if ((sameClient || sameMember) && start < num(other, "plannedEndVisitTime") && num(other, "plannedStartVisitTime") < end) {
                return str(other, "uuid");
            }
        }
        return null;
    }

    private static boolean isPlanned(JsonObject task) {
        return num(task, "status") == 2;
    }

    /** The body is the bare JSON value of the field; no body sets it to null. */
    private Reply updateTaskField(String uuid, String field, byte[] body) {
        JsonObject task = tasks.get(uuid);
        if (task == null) {
            return notFound("task", uuid);
        }
        if (!TASK_FIELDS.contains(field)) {
            return error(400, "unknown task field " + field);
        }
        task.add(field, body.length == 0 ? JsonNull.INSTANCE : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
        return ok();
    }

    // ------------------------------------------------------------------ reports

    /** The client's reports, each with its "media" list (ReportWithMediaDTO). */
    private Reply reportsOfClient(String clientUuid) {
        if (!clients.containsKey(clientUuid)) {
            return notFound("client", clientUuid);
        }
        JsonArray list = new JsonArray();
        reports.values().stream().filter(r -> clientUuid.equals(str(r, "clientUuid"))).forEach(list::add);
        return json(list);
    }

    /** Keeps the uuid the app sent; a second post of that uuid changes nothing. */
    private Reply createReport(String me, String clientUuid, byte[] body) {
        if (!clients.containsKey(clientUuid)) {
            return notFound("client", clientUuid);
        }
        JsonObject report = object(body);
        String uuid = str(report, "uuid") != null ? str(report, "uuid") : UUID.randomUUID().toString();
        if (!reports.containsKey(uuid)) {
            report.addProperty("uuid", uuid);
            report.addProperty("clientUuid", clientUuid);
            if (str(report, "authorUuid") == null) {
                report.addProperty("authorUuid", me);
            }
            if (num(report, "creationTime") == 0) {
                report.addProperty("creationTime", System.currentTimeMillis());
            }
            report.add("media", new JsonArray());
            reports.put(uuid, report);
        }
        return createResult(uuid);
    }

    private JsonObject findReport(String clientUuid, String reportUuid) {
        JsonObject report = reports.get(reportUuid);
        return report != null && clientUuid.equals(str(report, "clientUuid")) ? report : null;
    }

    private Reply updateReport(String clientUuid, String reportUuid, byte[] body) {
        JsonObject report = findReport(clientUuid, reportUuid);
        if (report == null) {
            return notFound("report", reportUuid);
        }
        merge(report, object(body), "uuid", "media");
        return ok();
    }

    private Reply reportMedia(String clientUuid, String reportUuid) {
        JsonObject report = findReport(clientUuid, reportUuid);
        return report != null ? json(report.get("media")) : notFound("report", reportUuid);
    }

    /** Stores the file under /images/reports/{report}/{media uuid}.jpg (or .png) and answers its ReportMediaDTO. */
    private Reply uploadReportMedia(String clientUuid, String reportUuid, String contentType, byte[] body) {
        JsonObject report = findReport(clientUuid, reportUuid);
        if (report == null) {
            return notFound("report", reportUuid);
        }
        Blob file = filePart(contentType, body);
        if (file == null) {
            return error(400, "multipart part 'file' missing");
        }
        String uuid = UUID.randomUUID().toString();
        String path = "reports/" + reportUuid + "/" + uuid + ("image/png".equals(file.contentType()) ? ".png" : ".jpg");
        images.put(path, file);
        JsonObject media = new JsonObject();
        media.addProperty("uuid", uuid);
        media.addProperty("creationTime", System.currentTimeMillis());
        media.addProperty("type", "pic");
        media.addProperty("path", path);
        report.getAsJsonArray("media").add(media);
        return json(media);
    }

    // ------------------------------------------------------------------ helpers

    /** The part named "file" of a multipart/form-data body, or null. */
    private static Blob filePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String delimiter = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char, so the part bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int headStart = pos + delimiter.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = headEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headEnd + 4);
            if (next < 0) {
                return null;
            }
            String head = text.substring(headStart, headEnd);
            if (head.contains("name=\"file\"")) {
                String type = "application/octet-stream";
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                return new Blob(type, text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            pos = next + 2;
        }
        return null;
    }

    /** Copies every field of in into target except the skipped ones. */
    private static void merge(JsonObject target, JsonObject in, String... skip) {
        List<String> skipped = List.of(skip);
        in.entrySet().stream().filter(e -> !skipped.contains(e.getKey())).forEach(e -> target.add(e.getKey(), e.getValue()));
    }

    private static JsonObject object(byte[] body) {
        if (body.length == 0) {
            throw new JsonParseException("a JSON object body is required");
        }
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private Reply json(JsonElement e) {
        return new Reply(200, "application/json; charset=UTF-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private Reply ok() {
        return json(new JsonObject());
    }

    private Reply createResult(String uuid) {
        JsonObject o = new JsonObject();
        o.addProperty("result", uuid);
        o.add("error", JsonNull.INSTANCE);
        return json(o);
    }

    private Reply photo(Blob blob) {
        return blob == null ? error(404, "no photo") : new Reply(200, blob.contentType(), blob.bytes());
    }

    private Reply notFound(String what, String id) {
        return error(404, what + " not found: " + id);
    }

    private Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, "application/json; charset=UTF-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ for tests

    /** Call requests in arrival order, as "callClient <client>", "callRelationOfClient <phone>", "callTeam <user>". */
    public synchronized List<String> getCallRequests() {
        return new ArrayList<>(callRequests);
    }

    /** The stored user (UserDTO fields incl. password hash, gcmkey, address, states without REACHABILITY), or null. */
    public synchronized JsonObject getUser(String uuid) {
        return users.containsKey(uuid) ? users.get(uuid).dto.deepCopy() : null;
    }

    /** The value of a user's state by name ("Availability", "Location"; "Reachability" needs a team), or null. */
    public synchronized String getUserState(String uuid, String name, String teamId) {
        User u = users.get(uuid);
        if (u == null) {
            return null;
        }
        if (name.equalsIgnoreCase("Reachability")) {
            return reachability(u, teamId);
        }
        for (JsonElement e : u.dto.getAsJsonArray("states")) {
            if (name.equalsIgnoreCase(str(e.getAsJsonObject(), "name"))) {
                return str(e.getAsJsonObject(), "value");
            }
        }
        return null;
    }

    /** The user's slots of the team as SlotDTOs (epoch seconds). */
    public synchronized List<JsonObject> getSlots(String uuid, String teamId) {
        List<JsonObject> list = new ArrayList<>();
        slots.stream().filter(s -> uuid.equals(str(s, "user")) && teamId.equals(str(s, "teamId"))).forEach(s -> list.add(slotDto(s)));
        return list;
    }

    public synchronized JsonObject getMessage(String uuid) {
        return messages.containsKey(uuid) ? messages.get(uuid).deepCopy() : null;
    }

    public synchronized JsonObject getTask(String uuid) {
        return tasks.containsKey(uuid) ? tasks.get(uuid).deepCopy() : null;
    }

    /** The ClientDTO fields (extraInfo among them), or null. */
    public synchronized JsonObject getClient(String uuid) {
        return clients.containsKey(uuid) ? clients.get(uuid).dto.deepCopy() : null;
    }

    /** The ReportDTO fields plus "media", or null. */
    public synchronized JsonObject getReport(String uuid) {
        return reports.containsKey(uuid) ? reports.get(uuid).deepCopy() : null;
    }

    public synchronized byte[] getUserPhoto(String uuid) {
        return users.containsKey(uuid) && users.get(uuid).photo != null ? users.get(uuid).photo.bytes() : null;
    }

    public synchronized byte[] getClientPhoto(String uuid) {
        return clients.containsKey(uuid) && clients.get(uuid).photo != null ? clients.get(uuid).photo.bytes() : null;
    }

    /** The bytes served at /images/{path}, or null. */
    public synchronized byte[] getImage(String path) {
        return images.containsKey(path) ? images.get(path).bytes() : null;
    }

    /** Takes the user out of the team, as a coordinator does elsewhere. */
    public synchronized void removeFromTeam(String uuid, String teamId) {
        users.get(uuid).reachability.remove(teamId);
    }

    /** Makes the backend refuse every session, also those it hands out at later logins. */
    public synchronized void refuseSessions() {
        sessionsHonoured = false;
    }

    /** Makes the backend refuse the stored credentials: every session ends and the user's password hash changes. */
    public synchronized void refuseCredentials(String uuid, String newPasswordHash) {
        sessions.clear();
        users.get(uuid).dto.addProperty("passwordHash", newPasswordHash);
    }
}
