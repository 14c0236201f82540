/*
 * Stand-in for an Elasticsearch 8.15-8.17 server, which cannot be had on this machine: a small
 * working one on the JDK's HTTP server, listening on 127.0.0.1 and keeping its indices in memory.
 * It answers the requests the driver makes, in Elasticsearch's JSON shapes, and does the work for
 * real: mappings, documents checked against them, and the queries in EsQuery.
 * Start it by hand with: mvn -q compile exec:java -Dexec.mainClass=esstandin.EsStandIn -Dexec.args=9200
 * Settings: -Dstandin.version (default 8.17.0), -Dstandin.plugins (comma-separated, default analysis-ik).
 */
package esstandin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EsStandIn {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> TYPES = Arrays.asList("byte", "short", "integer", "long", "float", "double",
            "keyword", "text", "date", "boolean", "dense_vector");
    private final String version;
    private final List<String> plugins;
    private final Map<String, Index> indices = new HashMap<>();
    private HttpServer server;

    public EsStandIn(String version, String... plugins) {
        this.version = version;
        this.plugins = Arrays.asList(plugins);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        String plugins = System.getProperty("standin.plugins", "analysis-ik");
        EsStandIn standIn = new EsStandIn(System.getProperty("standin.version", "8.17.0"),
                plugins.isEmpty() ? new String[0] : plugins.split(","));
        System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + standIn.start(port));
        Thread.currentThread().join();
    }

    /**
     * Listens on 127.0.0.1 at the port (0: a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * An index's settings and mappings as they stand, null when there is no such index.
     */
    public synchronized JsonNode index(String name) {
        Index index = indices.get(name);
        if (index == null) {
            return null;
        }
        ObjectNode node = JSON.createObjectNode();
        node.set("settings", index.settings);
        node.putObject("mappings").put("dynamic", index.dynamic).set("properties", index.properties);
        return node;
    }

    /** An error as Elasticsearch reports it: its HTTP status, type and reason. */
    static class EsError extends RuntimeException {
        final int status;
        final String type;

        EsError(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }

        ObjectNode toJson() {
            return JSON.createObjectNode().put("type", type).put("reason", getMessage());
        }
    }

    static class Doc {
        final String id;
        final ObjectNode source;
        final long version;

        Doc(String id, ObjectNode source, long version) {
            this.id = id;
            this.source = source;
            this.version = version;
        }
    }

    static class Index {
        final String name;
        final ObjectNode settings;
        final ObjectNode properties;
        final String dynamic;
        final Map<String, Doc> docs = new LinkedHashMap<>();

        Index(String name, ObjectNode settings, ObjectNode properties, String dynamic) {
            this.name = name;
            this.settings = settings;
            this.properties = properties;
            this.dynamic = dynamic;
        }

        String type(String field) {
            JsonNode mapping = properties.get(field);
            return mapping == null ? null : mapping.path("type").asText();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json";
        String body;
        try {
            String method = exchange.getRequestMethod();
            List<String> path = new ArrayList<>();
            for (String part : exchange.getRequestURI().getPath().split("/")) {
                if (!part.isEmpty()) {
                    path.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Object reply;
            synchronized (this) {
                reply = route(method, path, params, text);
            }
            if (reply instanceof Integer) {
                status = (Integer) reply;
                body = "";
            } else if (reply instanceof String) {
                contentType = "text/plain; charset=UTF-8";
                body = (String) reply;
            } else {
                body = JSON.writeValueAsString(reply);
            }
        } catch (EsError e) {
            status = e.status;
            ObjectNode error = JSON.createObjectNode();
            error.putObject("error").setAll(e.toJson());
            ((ObjectNode) error.get("error")).putArray("root_cause").add(e.toJson());
            body = error.put("status", e.status).toString();
        } catch (IOException | RuntimeException e) {
            status = 400;
            body = JSON.createObjectNode().put("status", 400).set("error",
                    new EsError(400, "parse_exception", String.valueOf(e.getMessage())).toJson()).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private Object route(String method, List<String> path, Map<String, String> params, String body) throws IOException {
        String first = path.isEmpty() ? "" : path.get(0);
        String second = path.size() > 1 ? path.get(1) : "";
        if (path.isEmpty() && method.equals("HEAD")) {
            return 200;
        } else if (path.isEmpty() && method.equals("GET")) {
            ObjectNode info = JSON.createObjectNode().put("name", "standin").put("cluster_name", "standin");
            info.putObject("version").put("number", version).put("build_flavor", "default");
            return info.put("tagline", "You Know, for Search");
        } else if (first.equals("_cat") && second.equals("plugins")) {
            StringBuilder sb = new StringBuilder();
            for (String plugin : plugins) {
                sb.append("standin ").append(plugin).append(' ').append(version).append('\n');
            }
            return sb.toString();
        } else if (first.equals("_bulk")) {
            return bulk(body);
        } else if (first.equals("_cluster") && second.equals("health") && path.size() == 3) {
            return health(get(path.get(2)));
        } else if (path.size() == 1) {
            switch (method) {
                case "PUT":
                    return create(first, parse(body));
                case "HEAD":
                    return indices.containsKey(first) ? 200 : 404;
                case "DELETE":
                    get(first);
                    indices.remove(first);
                    return JSON.createObjectNode().put("acknowledged", true);
                default:
                    break;
            }
        } else if (path.size() == 2) {
            Index index = get(first);
            JsonNode request = parse(body);
            switch (second) {
                case "_mapping":
                    if (method.equals("GET")) {
                        ObjectNode mapping = JSON.createObjectNode();
                        mapping.putObject(first).set("mappings", index(first).get("mappings"));
                        return mapping;
                    }
                    ObjectNode added = checkProperties((ObjectNode) request.path("properties"));
                    for (Iterator<String> it = added.fieldNames(); it.hasNext(); ) {
                        String field = it.next();
                        String type = index.type(field);
                        if (type != null && !type.equals(added.get(field).get("type").asText())) {
                            throw new EsError(400, "illegal_argument_exception", "mapper [" + field
                                    + "] cannot be changed from type [" + type + "] to [" + added.get(field).get("type").asText() + "]");
                        }
                    }
                    index.properties.setAll(added);
                    return JSON.createObjectNode().put("acknowledged", true);
                case "_count":
                    return JSON.createObjectNode().put("count", matches(index, request.get("query")).size());
                case "_search":
                    return search(index, request, params);
                case "_mget":
                    return mget(index, request);
                case "_delete_by_query":
                    if (!request.has("query")) {
                        throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: query is missing;");
                    }
                    List<Doc> found = matches(index, request.get("query"));
                    for (Doc doc : found) {
                        index.docs.remove(doc.id);
                    }
                    ObjectNode reply = JSON.createObjectNode().put("timed_out", false).put("total", found.size());
                    reply.put("deleted", found.size()).put("batches", 1).put("version_conflicts", 0).put("noops", 0);
                    reply.putArray("failures");
                    return reply;
                default:
                    break;
            }
        }
        throw new EsError(405, "illegal_argument_exception", "no handler found for uri [/" + String.join("/", path)
                + "] and method [" + method + "]");
    }

    private static JsonNode parse(String body) throws IOException {
        return body.trim().isEmpty() ? JSON.createObjectNode() : JSON.readTree(body);
    }

    private Index get(String name) {
        Index index = indices.get(name);
        if (index == null) {
            throw new EsError(404, "index_not_found_exception", "no such index [" + name + "]");
        }
        return index;
    }

    private ObjectNode create(String name, JsonNode body) {
        // Only upper case and a leading underscore are rejected here, whereas Elasticsearch also
        // refuses names holding characters such as \ / * ? " < > | # , or a space, or starting
        // with - or +.
        if (!name.equals(name.toLowerCase()) || name.startsWith("_")) {
            throw new EsError(400, "invalid_index_name_exception", "Invalid index name [" + name + "]");
        }
        if (indices.containsKey(name)) {
            throw new EsError(400, "resource_already_exists_exception", "index [" + name + "] already exists");
        }
        ObjectNode settings = body.path("settings").isObject() ? (ObjectNode) body.get("settings") : JSON.createObjectNode();
        JsonNode mappings = body.path("mappings");
        ObjectNode properties = checkProperties(mappings.path("properties").isObject()
                ? (ObjectNode) mappings.get("properties") : JSON.createObjectNode());
        indices.put(name, new Index(name, settings, properties, mappings.path("dynamic").asText("true")));
        return JSON.createObjectNode().put("acknowledged", true).put("shards_acknowledged", true).put("index", name);
    }

    private ObjectNode checkProperties(ObjectNode properties) {
        for (Iterator<Map.Entry<String, JsonNode>> it = properties.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            String type = field.getValue().path("type").asText();
            if (!TYPES.contains(type)) {
                throw new EsError(400, "mapper_parsing_exception", "No handler for type [" + type
                        + "] declared on field [" + field.getKey() + "]");
            }
            String analyzer = field.getValue().path("analyzer").asText("standard");
            if (type.equals("text") && !knownAnalyzer(analyzer)) {
                throw new EsError(400, "mapper_parsing_exception", "analyzer [" + analyzer + "] has not been configured in mappings");
            }
            if (type.equals("dense_vector") && (field.getValue().path("dims").asInt() < 1
                    || !Arrays.asList("cosine", "l2_norm").contains(field.getValue().path("similarity").asText("cosine")))) {
                throw new EsError(400, "mapper_parsing_exception", "invalid dims or similarity on field [" + field.getKey() + "]");
            }
        }
        return properties;
    }

    boolean knownAnalyzer(String analyzer) {
        return analyzer.equals("standard")
                || plugins.contains("analysis-ik") && (analyzer.equals("ik_smart") || analyzer.equals("ik_max_word"));
    }

    private ObjectNode health(Index index) {
        int shards = index.settings.path("number_of_shards").asInt(1);
        int replicas = index.settings.path("number_of_replicas").asInt(1);
        ObjectNode reply = JSON.createObjectNode().put("cluster_name", "standin")
                .put("status", replicas == 0 ? "green" : "yellow").put("timed_out", false)
                .put("number_of_nodes", 1).put("number_of_data_nodes", 1)
                .put("active_primary_shards", shards).put("active_shards", shards)
                .put("relocating_shards", 0).put("initializing_shards", 0).put("unassigned_shards", shards * replicas)
                .put("delayed_unassigned_shards", 0).put("number_of_pending_tasks", 0).put("number_of_in_flight_fetch", 0)
                .put("task_max_waiting_in_queue_millis", 0);
        return reply.put("active_shards_percent_as_number", 100.0 / (1 + replicas));
    }

    private ObjectNode bulk(String body) {
        String[] lines = body.split("\n");
        ObjectNode reply = JSON.createObjectNode().put("took", 1);
        ArrayNode items = JSON.createArrayNode();
        boolean errors = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            JsonNode action;
            try {
                action = JSON.readTree(lines[i]);
            } catch (IOException e) {
                throw new EsError(400, "illegal_argument_exception", "Malformed action/metadata line [" + (i + 1) + "]");
            }
            String op = action.fieldNames().hasNext() ? action.fieldNames().next() : "";
            JsonNode meta = action.path(op);
            String id = meta.has("_id") ? meta.get("_id").asText() : UUID.randomUUID().toString();
            ObjectNode item = JSON.createObjectNode().put("_index", meta.path("_index").asText()).put("_id", id);
            items.addObject().set(op, item);
            try {
                // A missing index fails the item with 404 here, whereas Elasticsearch by default
                // creates the index when it first indexes a document into it.
                Index index = get(meta.path("_index").asText());
                if (op.equals("delete")) {
                    Doc removed = index.docs.remove(id);
                    item.put("_version", removed == null ? 1 : removed.version + 1)
                            .put("result", removed == null ? "not_found" : "deleted").put("status", removed == null ? 404 : 200);
                } else if (op.equals("index") || op.equals("create")) {
                    JsonNode source = i + 1 < lines.length ? parseSource(lines[++i]) : null;
                    if (source == null || !source.isObject()) {
                        throw new EsError(400, "mapper_parsing_exception", "failed to parse");
                    }
                    checkDocument(index, id, source);
                    Doc old = index.docs.get(id);
                    // The document can be searched as soon as this line runs, with no refresh
                    // interval, whereas Elasticsearch makes new writes searchable only after a
                    // refresh.
                    index.docs.put(id, new Doc(id, (ObjectNode) source, old == null ? 1 : old.version + 1));
                    item.put("_version", old == null ? 1 : old.version + 1).put("result", old == null ? "created" : "updated")
                            .put("status", old == null ? 201 : 200);
                } else {
                    throw new EsError(400, "illegal_argument_exception", "Malformed action/metadata line [" + (i + 1) + "]");
                }
            } catch (EsError e) {
                errors = true;
                item.put("status", e.status).set("error", e.toJson());
            }
        }
        reply.put("errors", errors).set("items", items);
        return reply;
    }

    private static JsonNode parseSource(String line) {
        try {
            return JSON.readTree(line);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Checks each field of a document against the mapping, as Elasticsearch does when it indexes it.
     */
    private void checkDocument(Index index, String id, JsonNode source) {
        for (Iterator<Map.Entry<String, JsonNode>> it = source.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            String type = index.type(field.getKey());
            if (type == null) {
                if (index.dynamic.equals("strict")) {
                    throw new EsError(400, "strict_dynamic_mapping_exception", "mapping set to strict, dynamic introduction of ["
                            + field.getKey() + "] within [_doc] is not allowed");
                }
                // With dynamic set to true, the field stays in _source but no mapping is added, so
                // queries on it find nothing and GET _mapping does not list it, whereas
                // Elasticsearch adds a dynamic mapping.
                continue;
            }
            String failed = "failed to parse field [" + field.getKey() + "] of type [" + type + "] in document with id '" + id + "'";
            JsonNode value = field.getValue();
            if (type.equals("dense_vector")) {
                JsonNode mapping = index.properties.get(field.getKey());
                if (value.isNull()) {
                    continue;
                }
                if (!value.isArray() || value.size() != mapping.get("dims").asInt()) {
                    throw new EsError(400, "mapper_parsing_exception", "The [dense_vector] field [" + field.getKey()
                            + "] in doc [" + id + "] has a different number of dimensions than defined in the mapping ["
                            + mapping.get("dims").asInt() + "]");
                }
                double[] vector = EsQuery.vector(value);
                if (vector == null || "cosine".equals(mapping.path("similarity").asText("cosine")) && EsQuery.norm(vector) == 0) {
                    throw new EsError(400, "mapper_parsing_exception", failed);
                }
                continue;
            }
            for (JsonNode one : EsQuery.each(value)) {
                if (!one.isNull() && (one.isContainerNode() || !EsQuery.fits(type, one))) {
                    throw new EsError(400, "mapper_parsing_exception", failed + ". Preview of field's value: '" + one.asText() + "'");
                }
            }
        }
    }

    private List<Doc> matches(Index index, JsonNode query) {
        EsQuery.Scorer scorer = EsQuery.compile(this, index, query == null ? EsQuery.MATCH_ALL : query);
        List<Doc> found = new ArrayList<>();
        for (Doc doc : index.docs.values()) {
            if (scorer.score(doc) != null) {
                found.add(doc);
            }
        }
        return found;
    }

    private ObjectNode search(Index index, JsonNode request, Map<String, String> params) {
        int from = params.containsKey("from") ? Integer.parseInt(params.get("from")) : request.path("from").asInt(0);
        int size = params.containsKey("size") ? Integer.parseInt(params.get("size")) : request.path("size").asInt(10);
        if (from + size > 10000) {
            throw new EsError(400, "illegal_argument_exception", "Result window is too large, from + size must be less than or equal to: [10000]");
        }
        EsQuery.Scorer scorer = EsQuery.compile(this, index, request.has("query") ? request.get("query") : EsQuery.MATCH_ALL);
        final Map<Doc, Double> scores = new LinkedHashMap<>();
        for (Doc doc : index.docs.values()) {
            Double score = scorer.score(doc);
            if (score != null) {
                scores.put(doc, score);
            }
        }
        // A sort in the request body is not read, so hits are always ordered by score here.
        List<Doc> hits = new ArrayList<>(scores.keySet());
        // a stable sort: equal scores keep the order the documents were indexed in
        hits.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));
        ObjectNode reply = JSON.createObjectNode().put("took", 1).put("timed_out", false);
        reply.putObject("_shards").put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
        ObjectNode outer = reply.putObject("hits");
        // The total is always exact, whereas Elasticsearch by default counts only up to 10000 and
        // then reports the relation gte.
        outer.putObject("total").put("value", hits.size()).put("relation", "eq");
        if (hits.isEmpty()) {
            outer.putNull("max_score");
        } else {
            outer.put("max_score", scores.get(hits.get(0)));
        }
        ArrayNode array = outer.putArray("hits");
        for (Doc doc : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) {
            ObjectNode hit = array.addObject().put("_index", index.name).put("_id", doc.id).put("_score", scores.get(doc));
            hit.set("_source", filterSource(doc.source, request.get("_source")));
        }
        return reply;
    }

    private ObjectNode mget(Index index, JsonNode request) {
        ObjectNode reply = JSON.createObjectNode();
        ArrayNode docs = reply.putArray("docs");
        for (JsonNode wanted : request.path("docs")) {
            String id = wanted.path("_id").asText();
            Doc doc = index.docs.get(id);
            ObjectNode out = docs.addObject().put("_index", index.name).put("_id", id);
            if (doc == null) {
                out.put("found", false);
            } else {
                // _seq_no is always 0 here, whereas Elasticsearch raises it with each write to the
                // shard.
                out.put("_version", doc.version).put("_seq_no", 0).put("_primary_term", 1).put("found", true);
                out.set("_source", filterSource(doc.source, wanted.get("_source")));
            }
        }
        return reply;
    }

    /**
     * _source as a list of fields, as {"includes": [...]} or as a single field name; absent keeps it
     * whole.
     */
    private static ObjectNode filterSource(ObjectNode source, JsonNode spec) {
        JsonNode includes = spec != null && spec.isObject() ? spec.get("includes") : spec;
        // "_source": false returns the whole source here, whereas Elasticsearch leaves _source
        // out. Excludes, wildcards and dotted paths into objects are not handled either.
        if (includes == null || includes.isBoolean()) {
            return source;
        }
        ObjectNode filtered = JSON.createObjectNode();
        for (JsonNode name : EsQuery.each(includes)) {
            if (source.has(name.asText())) {
                filtered.set(name.asText(), source.get(name.asText()));
            }
        }
        return filtered;
    }
}
