/*
 * Part of the Elasticsearch stand-in (see EsStandIn): the query DSL the driver sends, evaluated on
 * the stand-in's documents. match_all, term, terms, range, bool, match, knn and script_score, whose
 * painless source is parsed and evaluated (numbers, params, + - * /, parentheses, Math.pow,
 * cosineSimilarity, l2norm). Text is tokenised with Lucene's StandardAnalyzer for every analyzer.
 * Scores: knn and script_score as Elasticsearch scores them; the other queries 1 a clause times
 * boost (match: 1 a query word found), where Elasticsearch would use BM25.
 */
package esstandin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.io.StringReader;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

import esstandin.EsStandIn.Doc;
import esstandin.EsStandIn.EsError;
import esstandin.EsStandIn.Index;

class EsQuery {
    static final JsonNode MATCH_ALL = JsonNodeFactory.instance.objectNode().set("match_all", JsonNodeFactory.instance.objectNode());
    private static final DateTimeFormatter DATE = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd['T'HH:mm[:ss][.SSS]][XXX][X]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .toFormatter().withZone(ZoneOffset.UTC);
    private static final StandardAnalyzer ANALYZER = new StandardAnalyzer();

    /** The score of a document, null when it does not match. */
    interface Scorer {
        Double score(Doc doc);
    }

    static Scorer compile(EsStandIn server, Index index, JsonNode query) {
        if (!query.isObject() || query.size() != 1) {
            throw new EsError(400, "parsing_exception", "a query must hold exactly one query name");
        }
        String name = query.fieldNames().next();
        JsonNode body = query.get(name);
        double boost = body.path("boost").asDouble(1);
        switch (name) {
            case "match_all":
                return doc -> boost;
            case "term":
            case "terms":
            case "range":
            case "match": {
                String field = fieldOf(body);
                JsonNode spec = body.get(field);
                double fieldBoost = spec.path("boost").asDouble(boost);
                String type = index.type(field);
                if (name.equals("match") && "text".equals(type)) {
                    return match(server, index, field, spec.isObject() ? spec : JsonNodeFactory.instance.objectNode().set("query", spec), fieldBoost);
                }
                JsonNode value = spec.isObject() && spec.has(name.equals("term") ? "value" : "query") ? spec.get(name.equals("term") ? "value" : "query") : spec;
                return doc -> {
                    for (JsonNode v : values(doc, field)) {
                        if (type != null && (name.equals("range") ? inRange(type, v, spec) : contains(type, v, value))) {
                            return fieldBoost;
                        }
                    }
                    return null;
                };
            }
            case "bool":
                return bool(server, index, body, boost);
            case "knn":
                return knn(index, body, boost);
            case "script_score": {
                Scorer inner = compile(server, index, body.path("query"));
                Function<Doc, Object> script = new Painless(index, body.path("script").path("source").asText(),
                        body.path("script").path("params")).parse();
                return doc -> {
                    if (inner.score(doc) == null) {
                        return null;
                    }
                    Object score = script.apply(doc);
                    if (!(score instanceof Double) || (Double) score < 0) {
                        throw new EsError(400, "script_exception", "script score function must produce a non-negative number");
                    }
                    return (Double) score * boost;
                };
            }
            default:
                throw new EsError(400, "parsing_exception", "unknown query [" + name + "]");
        }
    }

    private static String fieldOf(JsonNode body) {
        for (java.util.Iterator<String> it = body.fieldNames(); it.hasNext(); ) {
            String field = it.next();
            if (!field.equals("boost") && !field.equals("_name")) {
                return field;
            }
        }
        throw new EsError(400, "parsing_exception", "query has no field");
    }

    /** The elements of an array, a single value alone, or nothing for null. */
    static JsonNode each(JsonNode node) {
        return node == null ? JsonNodeFactory.instance.arrayNode() : node.isArray() ? node : JsonNodeFactory.instance.arrayNode().add(node);
    }

    private static List<JsonNode> values(Doc doc, String field) {
        List<JsonNode> list = new ArrayList<>();
        JsonNode value = doc.source.get(field);
        for (JsonNode one : each(value)) {
            if (!one.isNull()) {
                list.add(one);
            }
        }
        return list;
    }

    /** Whether a value can be stored in a field of the type. */
    static boolean fits(String type, JsonNode value) {
        try {
            Comparable<?> key = key(type, value);
            double limit = type.equals("byte") ? 128 : type.equals("short") ? 32768 : 2147483648.0;
            // Only byte, short and integer are bounded here, so a long beyond the 64-bit range is
            // accepted, where Elasticsearch rejects the document.
            return !type.matches("byte|short|integer") || (Double) key >= -limit && (Double) key < limit;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A value as the field type orders it: a number, a date's milliseconds, 0 or 1, or text. */
    private static Comparable<?> key(String type, JsonNode value) {
        switch (type) {
            case "keyword":
            case "text":
                return value.asText();
            case "date":
                // Dates in string form are read only in the formatter's ISO shapes, so date math
                // such as now-1d in a range, which Elasticsearch accepts, fails here with a
                // query_shard_exception.
                return value.isNumber() ? value.asDouble() : (double) ZonedDateTime.parse(value.asText(), DATE).toInstant().toEpochMilli();
            case "boolean":
                if (value.isBoolean() || value.asText().equals("true") || value.asText().equals("false")) {
                    return value.asText().equals("true") ? 1.0 : 0.0;
                }
                throw new IllegalArgumentException("not a boolean: " + value);
            default:
                return value.isNumber() ? value.asDouble() : Double.parseDouble(value.asText());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(String type, JsonNode stored, JsonNode wanted) {
        try {
            return ((Comparable) key(type, stored)).compareTo(key(type, wanted));
        } catch (RuntimeException e) {
            throw new EsError(400, "query_shard_exception", "failed to create query: " + e.getMessage());
        }
    }

    private static boolean contains(String type, JsonNode stored, JsonNode wanted) {
        if (wanted.isArray()) {
            for (JsonNode one : wanted) {
                if (contains(type, stored, one)) {
                    return true;
                }
            }
            return false;
        }
        if (type.equals("text")) {
            return tokens(stored.asText()).contains(wanted.asText());
        }
        return compare(type, stored, wanted) == 0;
    }

    private static boolean inRange(String type, JsonNode stored, JsonNode spec) {
        return (!spec.has("gt") || compare(type, stored, spec.get("gt")) > 0)
                && (!spec.has("gte") || compare(type, stored, spec.get("gte")) >= 0)
                && (!spec.has("lt") || compare(type, stored, spec.get("lt")) < 0)
                && (!spec.has("lte") || compare(type, stored, spec.get("lte")) <= 0);
    }

    static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        try (TokenStream stream = ANALYZER.tokenStream("", new StringReader(text))) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(term.toString());
            }
            stream.end();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return tokens;
    }

    private static Scorer match(EsStandIn server, Index index, String field, JsonNode spec, double boost) {
        if (!index.properties.get(field).path("index").asBoolean(true)) {
            throw new EsError(400, "query_shard_exception", "Cannot search on field [" + field + "] since it is not indexed.");
        }
        if (spec.has("analyzer") && !server.knownAnalyzer(spec.get("analyzer").asText())) {
            throw new EsError(400, "query_shard_exception", "[match] analyzer [" + spec.get("analyzer").asText() + "] not found");
        }
        Set<String> words = new HashSet<>(tokens(spec.path("query").asText()));
        // Only query, operator and analyzer are read, so minimum_should_match and fuzziness, which
        // Elasticsearch's match query takes, have no effect here.
        boolean all = spec.path("operator").asText("OR").equalsIgnoreCase("AND");
        return doc -> {
            Set<String> found = new HashSet<>();
            for (JsonNode v : values(doc, field)) {
                found.addAll(tokens(v.asText()));
            }
            found.retainAll(words);
            return found.isEmpty() || all && found.size() < words.size() ? null : found.size() * boost;
        };
    }

    private static List<Scorer> clauses(EsStandIn server, Index index, JsonNode node) {
        List<Scorer> list = new ArrayList<>();
        for (JsonNode one : each(node)) {
            list.add(compile(server, index, one));
        }
        return list;
    }

    private static Scorer bool(EsStandIn server, Index index, JsonNode body, double boost) {
        List<Scorer> must = clauses(server, index, body.get("must"));
        List<Scorer> should = clauses(server, index, body.get("should"));
        List<Scorer> filter = clauses(server, index, body.get("filter"));
        List<Scorer> mustNot = clauses(server, index, body.get("must_not"));
        // with no must and no filter clause, one should clause must match
        int minimumShould = body.path("minimum_should_match").asInt(must.isEmpty() && filter.isEmpty() ? 1 : 0);
        return doc -> {
            double score = must.isEmpty() && should.isEmpty() && filter.isEmpty() ? 1 : 0;
            for (Scorer clause : must) {
                Double s = clause.score(doc);
                if (s == null) {
                    return null;
                }
                score += s;
            }
            for (Scorer clause : filter) {
                if (clause.score(doc) == null) {
                    return null;
                }
            }
            for (Scorer clause : mustNot) {
                if (clause.score(doc) != null) {
                    return null;
                }
            }
            int matched = 0;
            for (Scorer clause : should) {
                Double s = clause.score(doc);
                if (s != null) {
                    matched++;
                    score += s;
                }
            }
            return matched < Math.min(minimumShould, should.size()) ? null : score * boost;
        };
    }

    /**
     * The num_candidates documents nearest to query_vector, scored by the field's similarity.
     */
    private static Scorer knn(Index index, JsonNode body, double boost) {
        String field = body.path("field").asText();
        JsonNode mapping = index.properties.get(field);
        if (mapping == null || !"dense_vector".equals(mapping.path("type").asText())) {
            throw new EsError(400, "illegal_argument_exception", "[knn] queries are only supported on [dense_vector] fields");
        }
        double[] query = vector(body.path("query_vector"));
        if (query == null || query.length != mapping.get("dims").asInt()) {
            throw new EsError(400, "illegal_argument_exception", "the query vector has a different number of dimensions than the document vectors ["
                    + mapping.get("dims").asInt() + "]");
        }
        // Any similarity other than cosine is scored as l2_norm, because checkProperties accepts
        // no other value.
        boolean cosine = mapping.path("similarity").asText("cosine").equals("cosine");
        final Map<Doc, Double> similarity = new HashMap<>();
        List<Doc> candidates = new ArrayList<>();
        for (Doc doc : index.docs.values()) {
            double[] stored = vector(doc.source.get(field));
            if (stored != null) {
                double d = cosine ? (1 + cosine(query, stored)) / 2 : 1 / (1 + Math.pow(l2(query, stored), 2));
                similarity.put(doc, d);
                candidates.add(doc);
            }
        }
        candidates.sort((a, b) -> Double.compare(similarity.get(b), similarity.get(a)));
        // Every stored vector is compared exactly rather than through an approximate graph, and k
        // and filter, which Elasticsearch's knn query accepts, are not read: the num_candidates
        // nearest documents, 10 when the key is absent, are the matches.
        Set<Doc> nearest = new HashSet<>(candidates.subList(0, Math.min(body.path("num_candidates").asInt(10), candidates.size())));
        return doc -> nearest.contains(doc) ? similarity.get(doc) * boost : null;
    }

    static double[] vector(JsonNode node) {
        if (node == null || !node.isArray()) {
            return null;
        }
        double[] vector = new double[node.size()];
        for (int i = 0; i < vector.length; i++) {
            if (!node.get(i).isNumber()) {
                return null;
            }
            vector[i] = node.get(i).asDouble();
        }
        return vector;
    }

    static double norm(double[] v) {
        double sum = 0;
        for (double x : v) {
            sum += x * x;
        }
        return Math.sqrt(sum);
    }

    private static double cosine(double[] a, double[] b) {
        double dot = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
        }
        return dot / (norm(a) * norm(b));
    }

    private static double l2(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum);
    }

    /**
     * The painless a script_score sends, parsed once into a function of the document. Values are
     * Double, String or double[].
     */
    private static class Painless {
        private final Index index;
        private final String source;
        private final JsonNode params;
        private int at;

        Painless(Index index, String source, JsonNode params) {
            this.index = index;
            this.source = source;
            this.params = params;
        }

        Function<Doc, Object> parse() {
            Function<Doc, Object> expression = sum();
            skipSpace();
            if (at < source.length()) {
                throw error();
            }
            return expression;
        }

        private EsError error() {
            return new EsError(400, "script_exception", "compile error at " + at + " in [" + source + "]");
        }

        private void skipSpace() {
            while (at < source.length() && Character.isWhitespace(source.charAt(at))) {
                at++;
            }
        }

        private boolean take(char c) {
            skipSpace();
            if (at < source.length() && source.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private Function<Doc, Object> sum() {
            Function<Doc, Object> left = product();
            for (char op; (op = take('+') ? '+' : take('-') ? '-' : 0) != 0; ) {
                left = arithmetic(left, op, product());
            }
            return left;
        }

        private Function<Doc, Object> product() {
            Function<Doc, Object> left = unary();
            for (char op; (op = take('*') ? '*' : take('/') ? '/' : 0) != 0; ) {
                left = arithmetic(left, op, unary());
            }
            return left;
        }

        private Function<Doc, Object> arithmetic(Function<Doc, Object> left, char op, Function<Doc, Object> right) {
            return doc -> {
                double a = number(left.apply(doc));
                double b = number(right.apply(doc));
                return op == '+' ? a + b : op == '-' ? a - b : op == '*' ? a * b : a / b;
            };
        }

        private double number(Object value) {
            if (!(value instanceof Double)) {
                throw new EsError(400, "script_exception", "not a number in [" + source + "]: " + value);
            }
            return (Double) value;
        }

        private Function<Doc, Object> unary() {
            if (take('-')) {
                Function<Doc, Object> operand = unary();
                return doc -> -number(operand.apply(doc));
            }
            if (take('(')) {
                Function<Doc, Object> inner = sum();
                if (!take(')')) {
                    throw error();
                }
                return inner;
            }
            skipSpace();
            int start = at;
            if (at < source.length() && (source.charAt(at) == '\'' || source.charAt(at) == '"')) {
                int end = source.indexOf(source.charAt(at), at + 1);
                if (end < 0) {
                    throw error();
                }
                at = end + 1;
                String text = source.substring(start + 1, end);
                return doc -> text;
            }
            while (at < source.length() && (Character.isLetterOrDigit(source.charAt(at)) || source.charAt(at) == '.' || source.charAt(at) == '_')) {
                at++;
            }
            String word = source.substring(start, at);
            if (word.isEmpty()) {
                throw error();
            }
            if (Character.isDigit(word.charAt(0))) {
                // Every number literal becomes a double, so 1/2 gives 0.5 here, whereas Painless,
                // dividing two int literals, gives 0.
                double value = Double.parseDouble(word);
                return doc -> value;
            }
            if (word.startsWith("params.")) {
                JsonNode param = params.get(word.substring(7));
                Object value = param == null ? null : param.isNumber() ? (Object) param.asDouble() : param.isArray() ? vector(param) : param.asText();
                return doc -> value;
            }
            List<Function<Doc, Object>> args = new ArrayList<>();
            if (!take('(')) {
                throw error();
            }
            while (!take(')')) {
                args.add(sum());
                if (!take(',') && (skipSpaceAndPeek() != ')')) {
                    throw error();
                }
            }
            return call(word, args);
        }

        private char skipSpaceAndPeek() {
            skipSpace();
            return at < source.length() ? source.charAt(at) : 0;
        }

        private Function<Doc, Object> call(String name, List<Function<Doc, Object>> args) {
            if (name.equals("Math.pow") && args.size() == 2) {
                return doc -> Math.pow(number(args.get(0).apply(doc)), number(args.get(1).apply(doc)));
            }
            if ((name.equals("cosineSimilarity") || name.equals("l2norm")) && args.size() == 2) {
                return doc -> {
                    Object query = args.get(0).apply(doc);
                    String field = String.valueOf(args.get(1).apply(doc));
                    double[] stored = vector(doc.source.get(field));
                    if (!"dense_vector".equals(index.type(field)) || stored == null) {
                        throw new EsError(400, "script_exception", "A document doesn't have a value for a vector field [" + field + "]!");
                    }
                    if (!(query instanceof double[]) || ((double[]) query).length != stored.length) {
                        throw new EsError(400, "script_exception", "The query vector has a different number of dimensions than the document vectors");
                    }
                    return name.equals("l2norm") ? l2((double[]) query, stored) : cosine((double[]) query, stored);
                };
            }
            throw new EsError(400, "script_exception", "Unknown call [" + name + "] with [" + args.size() + "] arguments");
        }
    }
}
