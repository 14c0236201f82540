/*
 * Shared setup for the driver tests: one EsStandIn server, plus helpers that build configs and
 * clients, a seven-field collection meta, a filled four-row collection, and lists of ids or field
 * names for assertions. standIn and port are set in startStandIn, which JUnit runs before any
 * @BeforeAll of a subclass, so subclass setup can already call connect or docs.
 */
package kd.ai.vdb.drivers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import esstandin.EsStandIn;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.drivers.es.ES68Client;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the Elasticsearch stand-in on a free port for each test class, under account A1.
 */
abstract class StandInTestBase {
    /**
     * Column order for the rows in docs; _id comes first, as insert requires.
     */
    static final String[] FIELDS = {"_id", "tag", "body", "stars", "price", "created", "vec"};
    static EsStandIn standIn;
    static int port;

    @BeforeAll
    static void startStandIn() throws IOException {
        // The account id becomes the suffix of every index name, such as create_a1 for Create.
        System.setProperty("bos.accountId", "A1");
        standIn = new EsStandIn("8.17.0", "analysis-ik");
        // The returned port is the one config and connect use.
        port = standIn.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    static VDBClientConfig config(int port) {
        // No user or password, and a single host on the given port.
        return new VDBClientConfig(null, null, new VDBClientConfig.Host("127.0.0.1", port, false));
    }

    static ES68Client connect() {
        ES68Client client = new ES68Client();
        client.init(config(port));
        return client;
    }

    /**
     * This field order fixes the order of mapping properties, and of queryMeta results after _id
     * and _score.
     */
    static CollectionMeta docsMeta(String name, VectorSimilarity similarity) {
        CollectionMeta meta = new CollectionMeta();
        meta.setName(name);
        meta.addField(new IdFieldMeta());
        meta.addField(new FieldMeta("tag", DataType.STRING, true));
        meta.addField(FieldMeta.text("body", TokenizeType.DEFAULT));
        meta.addField(new FieldMeta("stars", DataType.INT, true));
        meta.addField(new FieldMeta("price", DataType.DOUBLE, true));
        meta.addField(new FieldMeta("created", DataType.DATETIME, true));
        meta.addField(new VectorFieldMeta("vec", DataType.DOUBLE, 3, similarity));
        return meta;
    }

    static Date day(int n) {
        // The long literal keeps the product in long; in int arithmetic, 25 * 86400000 would
        // already overflow.
        return new Date(n * 86400000L);
    }

    /**
     * A collection holding rows a to d, through a new client.
     */
    static ES68Client docs(String name) {
        ES68Client client = connect();
        client.createCollection(docsMeta(name, VectorSimilarity.COSINE));
        // Vectors: a and b point almost the same way, while c and d are orthogonal to a and to
        // each other.
        client.insert(name, FIELDS, new Object[][]{
                {"a", "red", "the quick brown fox", 5, 1.5, day(0), new double[]{1, 0, 0}},
                {"b", "red", "a lazy dog sleeps", 3, 2.5, day(1), new double[]{0.9, 0.1, 0}},
                {"c", "blue", "quick blue birds", 4, 3.5, day(2), new double[]{0, 1, 0}},
                {"d", "blue", "nothing to see", 1, 4.5, day(3), new double[]{0, 0, 1}}});
        return client;
    }

    static List<Object> ids(CollectionData data) {
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            // Ids stay in row order, so callers can assert result order.
            ids.add(data.getId(i));
        }
        return ids;
    }

    static List<String> names(CollectionMeta meta) {
        List<String> names = new ArrayList<>();
        for (FieldMeta field : meta.getFields()) {
            names.add(field.getName());
        }
        return names;
    }
}
