/*
 * Exercises ES68Client end to end against the EsStandIn server that StandInTestBase starts:
 * connecting by hosts or by region, releasing pooled clients, creating collections and the index
 * settings and mapping sent for them, reading metadata back, inserting, searching, paging,
 * fetching by ids and deleting. Tests that need a collection create one under their own name, so
 * all of them can share the one server in a single run. Index names are read as the lower-cased
 * collection name joined to the lower-cased account id set in the base class, such as region_a1
 * for Region.
 */
package kd.ai.vdb.drivers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

import esstandin.EsStandIn;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBException;
import kd.ai.vdb.drivers.common.BOSESClientManager;
import kd.ai.vdb.drivers.es.ES68Client;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.filterImpl.RangeFilter;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.ServerFeatures;
import kd.ai.vdb.objects.TextFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;

class ClientJobsTest extends StandInTestBase {

    @Test
    void connectByHostsChecksHostsAndServer() throws IOException {
        // Credentials plus one host: init has to reach the server, and a missing index reads as
        // absent rather than as an error.
        VDBClientConfig config = new VDBClientConfig("elastic", "c2VjcmV0", new VDBClientConfig.Host("127.0.0.1", port, false));
        ES68Client client = new ES68Client();
        client.init(config);
        assertFalse(client.existsCollection("nothing"));
        // A config with no hosts and no region property is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ES68Client().init(new VDBClientConfig(null, null)));
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so init, which contacts the server, fails with a RuntimeException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(RuntimeException.class, () -> new ES68Client().init(config(closedPort)));
    }

    @Test
    void otherServerVersionOnlyWarnsAndReportsFewerFeatures() throws IOException {
        // The default server reports every ServerFeatures value, while a server reporting 7.10.2
        // still lets init succeed but reports none.
        assertEquals(EnumSet.allOf(ServerFeatures.class), connect().getFeatures());
        EsStandIn old = new EsStandIn("7.10.2");
        try {
            ES68Client client = new ES68Client();
            client.init(config(old.start(0)));
            assertTrue(client.getFeatures().isEmpty());
        } finally {
            old.stop();
        }
    }

    @Test
    void regionClientTakesPlatformClientAndDefaultsAndIsNeverClosed() {
        // The port makes the region name unique for this run; the bos.es.<region> system
        // properties supply hosts, shard count and replica count to a config that has no hosts of
        // its own.
        String region = "r" + port;
        System.setProperty("bos.es." + region + ".hosts", "http://127.0.0.1:" + port);
        System.setProperty("bos.es." + region + ".shardsnumber", "3");
        System.setProperty("bos.es." + region + ".replicasnumber", "0");
        VDBClientConfig config = new VDBClientConfig(null, null);
        config.setProperty("ai.es.region", region);
        ES68Client client = new ES68Client();
        client.init(config);
        client.createCollection(docsMeta("Region", VectorSimilarity.COSINE));
        // The region's 3 shards and 0 replicas replace the defaults of 5 and 2 seen in
        // shardAndReplicaDefaultsAndOverrides.
        JsonNode settings = standIn.index("region_a1").get("settings");
        assertEquals(3, settings.get("number_of_shards").asInt());
        assertEquals(0, settings.get("number_of_replicas").asInt());
        // Neither close call shuts the region client, since existsCollection still answers
        // afterwards.
        client.close();
        client.close(true);
        assertTrue(client.existsCollection("Region"));
    }

    @Test
    void closeReleasesThePooledClient() {
        VDBClientConfig config = config(port);
        // A distinct purpose value keeps this config apart from the configs other tests build.
        config.setProperty("purpose", "close");
        ES68Client first = new ES68Client();
        first.init(config);
        // Plain close keeps the pooled client open, so the same object still works; close(true)
        // releases it, and later calls on this object fail.
        first.close();
        assertFalse(first.existsCollection("none"));
        first.close(true);
        assertThrows(RuntimeException.class, () -> first.existsCollection("none"));
        // A new client with the same config gets a working pooled client again after the forced
        // release.
        ES68Client second = new ES68Client();
        second.init(config);
        assertFalse(second.existsCollection("none"));
    }

    @Test
    void clientManagerKeepsOneClientPerConfigUntilForcedRelease() {
        // Two separately built configs with the same host and properties act as the same key in
        // the manager.
        VDBClientConfig config = config(port);
        config.setProperty("purpose", "manager");
        VDBClientConfig same = config(port);
        same.setProperty("purpose", "manager");
        BOSESClientManager manager = BOSESClientManager.current();
        RestHighLevelClient client = manager.getOrCreate(config, RestClient.builder(config.getHttpHosts()));
        assertSame(client, manager.getOrCreate(same, RestClient.builder(config.getHttpHosts())));
        // A forced release drops the entry, so the next getOrCreate builds a new
        // RestHighLevelClient.
        manager.release(same, true);
        assertNotSame(client, manager.getOrCreate(config, RestClient.builder(config.getHttpHosts())));
    }

    @Test
    void createCollectionSendsSettingsAndMapping() {
        ES68Client client = connect();
        CollectionMeta meta = docsMeta("Create", VectorSimilarity.L2);
        meta.addField(FieldMeta.text("note", TokenizeType.NONE));
        // Explicit counts of 2 and 0 go straight into the index settings, next to a BM25 default
        // similarity.
        meta.setShards(2);
        meta.setReplicas(0);
        client.createCollection(meta);
        JsonNode index = standIn.index("create_a1");
        assertEquals("{\"number_of_shards\":2,\"number_of_replicas\":0,\"similarity\":{\"default\":{\"type\":\"BM25\"}}}",
                index.get("settings").toString());
        assertEquals("strict", index.get("mappings").get("dynamic").asText());
        // Properties follow field order and leave out _id: STRING becomes keyword, INT integer,
        // DOUBLE double and DATETIME date; the DEFAULT text field gets ik_max_word, the NONE text
        // field gets index false and no analyzer, and L2 becomes l2_norm.
        assertEquals("{\"tag\":{\"type\":\"keyword\"},\"body\":{\"type\":\"text\",\"index\":true,\"analyzer\":\"ik_max_word\"},"
                + "\"stars\":{\"type\":\"integer\"},\"price\":{\"type\":\"double\"},\"created\":{\"type\":\"date\"},"
                + "\"vec\":{\"type\":\"dense_vector\",\"dims\":3,\"similarity\":\"l2_norm\"},"
                + "\"note\":{\"type\":\"text\",\"index\":false}}", index.get("mappings").get("properties").toString());
        // Creating an existing collection again fails with VDBException, as does creating a
        // collection whose vector field has FLOAT elements.
        assertThrows(VDBException.class, () -> client.createCollection(meta));
        CollectionMeta floats = new CollectionMeta();
        floats.setName("floats");
        floats.addField(new VectorFieldMeta("vec", DataType.FLOAT, 3, VectorSimilarity.COSINE));
        assertThrows(VDBException.class, () -> client.createCollection(floats));
    }

    @Test
    void shardAndReplicaDefaultsAndOverrides() {
        // With nothing configured, an index gets 5 shards and 2 replicas.
        connect().createCollection(docsMeta("Defaults", VectorSimilarity.COSINE));
        JsonNode settings = standIn.index("defaults_a1").get("settings");
        assertEquals(5, settings.get("number_of_shards").asInt());
        assertEquals(2, settings.get("number_of_replicas").asInt());

        VDBClientConfig config = config(port);
        // Config properties supply 1 shard and 0 replicas when the meta asks for 0 shards and -1
        // replicas.
        config.setProperty("shardsnumber", "1");
        config.setProperty("replicasnumber", "0");
        ES68Client client = new ES68Client();
        client.init(config);
        CollectionMeta meta = docsMeta("Configured", VectorSimilarity.COSINE);
        meta.setShards(0);
        meta.setReplicas(-1);
        client.createCollection(meta);
        settings = standIn.index("configured_a1").get("settings");
        assertEquals(1, settings.get("number_of_shards").asInt());
        assertEquals(0, settings.get("number_of_replicas").asInt());

        // init rejects 0 shards and -1 replicas coming from the config.
        config.setProperty("shardsnumber", "0");
        assertThrows(IllegalArgumentException.class, () -> new ES68Client().init(config));
        config.setProperty("shardsnumber", "1");
        config.setProperty("replicasnumber", "-1");
        assertThrows(IllegalArgumentException.class, () -> new ES68Client().init(config));
    }

    @Test
    void existsAndDropCollection() {
        ES68Client client = docs("Dropped");
        assertTrue(client.existsCollection("Dropped"));
        client.dropCollection("Dropped");
        assertFalse(client.existsCollection("Dropped"));
    }

    @Test
    void queryMetaReadsStoredFields() {
        ES68Client client = connect();
        CollectionMeta meta = docsMeta("Meta", VectorSimilarity.COSINE);
        meta.addField(FieldMeta.text("note", TokenizeType.NONE));
        client.createCollection(meta);
        CollectionMeta read = client.queryMeta("Meta");
        // queryMeta lists the system fields _id and _score first, then the mapped fields in
        // mapping order; keyword reads back as STRING and date as DATETIME.
        assertEquals(Arrays.asList("_id", "_score", "tag", "body", "stars", "price", "created", "vec", "note"), names(read));
        assertEquals(DataType.STRING, read.getField("tag").getDataType());
        assertEquals(DataType.DATETIME, read.getField("created").getDataType());
        // The tokenize type is derived from the mapping: ik_max_word gives DEFAULT, and the
        // unindexed text field gives NONE.
        assertEquals(TokenizeType.DEFAULT, ((TextFieldMeta) read.getField("body")).getTokenizeType());
        assertEquals(TokenizeType.NONE, ((TextFieldMeta) read.getField("note")).getTokenizeType());
        assertEquals(3, read.getVectorField("vec").getDims());
        assertEquals(VectorSimilarity.COSINE, read.getVectorField("vec").getSimilarity());
        // The meta read back is complete enough to create a new collection, and its vector
        // elements come back as DOUBLE.
        read.setName("MetaCopy");
        client.createCollection(read);
        assertEquals(DataType.DOUBLE, client.queryMeta("MetaCopy").getVectorField("vec").getVectorType());
    }

    @Test
    void appendedFieldsTakeValues() {
        ES68Client client = docs("Append");
        // A field added after creation joins the mapping and can then be written and read like the
        // original fields.
        client.appendFields("Append", new FieldMeta[]{new FieldMeta("flag", DataType.BOOL, true)});
        assertEquals(DataType.BOOL, client.queryMeta("Append").getField("flag").getDataType());
        client.insert("Append", new String[]{"_id", "flag"}, new Object[][]{{"e", true}});
        assertEquals(true, client.queryByIds("Append", new Object[]{"e"}, new String[]{"flag"}).getValue(0, "flag"));
    }

    @Test
    void insertStoresRowsAndReportsFailedItems() {
        ES68Client client = docs("Insert");
        assertEquals(4, client.count("Insert"));
        // subOf keeps _id and _score ahead of tag and stars, so the four values line up with _id,
        // _score, tag and stars, with null in the _score slot.
        CollectionData data = new CollectionData(client.queryMeta("Insert").subOf(new String[]{"tag", "stars"}));
        data.append(new Object[]{"e", null, "green", 7});
        client.insert(data);
        assertEquals(7, client.queryByIds("Insert", new Object[]{"e"}, new String[]{"stars"}).getValue(0, "stars"));
        // Item failures surface as a VDBException whose message gives the error type followed by
        // the failing ids, here mapper_parsing_exception:f for a text value in an integer field.
        VDBException error = assertThrows(VDBException.class,
                () -> client.insert("Insert", new String[]{"_id", "stars"}, new Object[][]{{"f", "many"}}));
        assertTrue(error.getMessage().contains("mapper_parsing_exception:f"), error.getMessage());
        // Columns must start with _id, and putting it second is refused; the count of 5 shows that
        // neither f nor g was stored.
        assertThrows(IllegalArgumentException.class,
                () -> client.insert("Insert", new String[]{"stars", "_id"}, new Object[][]{{1, "g"}}));
        assertEquals(5, client.count("Insert"));
    }

    @Test
    void searchRanksBySimilarityAndFilters() {
        ES68Client client = docs("Search");
        // The query vector [1,0.05,0] against cosine vectors ranks a = [1,0,0] first and b =
        // [0.9,0.1,0] second, and the hit meta holds only _id, _score and the requested tag.
        CollectionData hits = client.search("Search", "vec", new double[]{1, 0.05, 0}, 2, new String[]{"tag"});
        assertEquals(Arrays.asList("a", "b"), ids(hits));
        assertEquals(Arrays.asList("_id", "_score", "tag"), names(hits.getMeta()));
        // The score maps cosine onto 0..1 as (cos + 1) / 2; for a, cos = 1 / sqrt(1.0025), about
        // 0.99875, which gives about 0.99938.
        double cos = 1 / Math.sqrt(1.0025);
        assertEquals((cos + 1) / 2, (float) hits.getValue(0, "_score"), 1e-6);
        // The filter applies before the top-k cut: asking for 5 still returns only the two blue
        // rows, c and d.
        hits = client.search("Search", "vec", new double[]{1, 0.05, 0}, 5, null, new EqualFilter("tag", "blue"));
        assertEquals(Arrays.asList("c", "d"), ids(hits));

        client.createCollection(docsMeta("Euclid", VectorSimilarity.L2));
        // Rows may carry only some fields; x = [3,4,0] is 5 from the origin and y = [1,1,1] is
        // sqrt(3) from it.
        client.insert("Euclid", new String[]{"_id", "vec"}, new Object[][]{{"x", new double[]{3, 4, 0}}, {"y", new double[]{1, 1, 1}}});
        hits = client.search("Euclid", "vec", new double[]{0, 0, 0}, 1, new String[]{"vec"});
        assertEquals(Collections.singletonList("y"), ids(hits));
        // L2 scores are 1 / (1 + squared distance), so y scores 1 / (1 + 3) = 0.25 and beats x at
        // 1 / 26.
        assertEquals(1.0 / (1 + 3), (float) hits.getValue(0, "_score"), 1e-6);
    }

    @Test
    void queryPagesThroughDocuments() throws IOException {
        ES68Client client = docs("Pages");
        // With size 2 and no offset, the first page is a and b, and the meta again leads with _id
        // and _score.
        CollectionData page = client.query("Pages", 2, new String[]{"stars"});
        assertEquals(Arrays.asList("a", "b"), ids(page));
        assertEquals(Arrays.asList("_id", "_score", "stars"), names(page.getMeta()));
        assertEquals(5, page.getValue(0, "stars"));
        // Size 2 from offset 1 skips a and returns b and c.
        assertEquals(Arrays.asList("b", "c"), ids(client.query("Pages", 2, 1, null)));
        QueryParameters parameters = new QueryParameters("Pages", 0, 10, new String[]{"tag"});
        // price >= 2.0 with no upper bound keeps b (2.5), c (3.5) and d (4.5).
        parameters.setFilter(new RangeFilter("price", 2.0, true, null, false));
        assertEquals(Arrays.asList("b", "c", "d"), ids(client.query(parameters)));
        // With this property set to false, the index accepts the unmapped extra object in the raw
        // bulk below, which a strict mapping would reject; clearing the property in finally keeps
        // later collections strict.
        System.setProperty("ai.vdb.es68.dynamic", "false");
        try {
            client.createCollection(docsMeta("Loose", VectorSimilarity.COSINE));
        } finally {
            System.clearProperty("ai.vdb.es68.dynamic");
        }
        Request bulk = new Request("POST", "/_bulk");
        bulk.setJsonEntity("{\"index\":{\"_index\":\"loose_a1\",\"_id\":\"x\"}}\n{\"tag\":\"outer\",\"extra\":{\"tag\":\"inner\"},\"stars\":2}\n"
                + "{\"index\":{\"_index\":\"loose_a1\",\"_id\":\"y\"}}\n{\"tag\":\"plain\"}\n");
        try (RestClient rest = RestClient.builder(config(port).getHttpHosts()).build()) {
            rest.performRequest(bulk);
        }
        // Reading back takes the top-level tag outer, not the tag nested under extra, and y, which
        // has only a tag, still comes back.
        CollectionData loose = client.query("Loose", 10, null);
        assertEquals(Arrays.asList("x", "y"), ids(loose));
        assertEquals("outer", loose.getValue(0, "tag"));
        assertEquals(2, loose.getValue(0, "stars"));
    }

    @Test
    void queryByIdsReturnsThoseRows() {
        ES68Client client = docs("ByIds");
        // Unknown id zz is skipped and rows follow the requested order, c before a; the vector
        // returns as double[] and the date as a Date.
        CollectionData rows = client.queryByIds("ByIds", new Object[]{"c", "zz", "a"}, new String[]{"vec", "created"});
        assertEquals(Arrays.asList("c", "a"), ids(rows));
        assertArrayEquals(new double[]{0, 1, 0}, (double[]) rows.getValue(0, "vec"));
        assertEquals(day(0), rows.getValue(1, "created"));
    }

    @Test
    void deleteByIdsFilterAndAll() {
        ES68Client client = docs("Deletes");
        // Deleting an absent id together with a present one is not an error.
        client.delete("Deletes", new Object[]{"a", "zz"});
        assertEquals(Arrays.asList("b", "c", "d"), ids(client.query("Deletes", 10, null)));
        // Delete by filter and deleteAll return how many rows they removed: first the 2 blue rows,
        // then the one row left.
        assertEquals(2, client.delete("Deletes", new EqualFilter("tag", "blue")));
        assertEquals(Collections.singletonList("b"), ids(client.query("Deletes", 10, null)));
        assertEquals(1, client.deleteAll("Deletes"));
        assertEquals(0, client.count("Deletes"));
        // deleteAll empties the collection but keeps the index and its mapping.
        assertTrue(client.existsCollection("Deletes"));
        assertEquals(DataType.INT, client.queryMeta("Deletes").getField("stars").getDataType());
    }

    @Test
    void callsCheckTheirArguments() {
        ES68Client client = docs("Arguments");
        double[] vector = {1, 0, 0};
        // Each call below is rejected with IllegalArgumentException for an empty or null argument,
        // a zero size or top-k, or a negative offset; the closing count of 4 shows that none of
        // them changed the data.
        assertThrows(IllegalArgumentException.class, () -> client.search("", "vec", vector, 1, null));
        assertThrows(IllegalArgumentException.class, () -> client.search("Arguments", null, vector, 1, null));
        assertThrows(IllegalArgumentException.class, () -> client.search("Arguments", "vec", new double[0], 1, null));
        assertThrows(IllegalArgumentException.class, () -> client.search("Arguments", "vec", vector, 0, null));
        assertThrows(IllegalArgumentException.class, () -> client.query("Arguments", 0, null));
        assertThrows(IllegalArgumentException.class, () -> client.query("Arguments", 0, 0, null));
        assertThrows(IllegalArgumentException.class, () -> client.query("Arguments", 1, -1, null));
        assertThrows(IllegalArgumentException.class, () -> client.queryByIds("Arguments", new Object[0], null));
        assertThrows(IllegalArgumentException.class, () -> client.insert("Arguments", new String[0], new Object[0][]));
        // insert also refuses null data and data that has no rows.
        assertThrows(IllegalArgumentException.class, () -> client.insert(null));
        assertThrows(IllegalArgumentException.class,
                () -> client.insert(new CollectionData(client.queryMeta("Arguments"))));
        assertThrows(IllegalArgumentException.class, () -> client.delete("Arguments", new Object[0]));
        // The cast selects the filter overload, so null reaches the filter check.
        assertThrows(IllegalArgumentException.class, () -> client.delete("Arguments", (kd.ai.vdb.Filter) null));
        assertEquals(4, client.count("Arguments"));
    }
}
