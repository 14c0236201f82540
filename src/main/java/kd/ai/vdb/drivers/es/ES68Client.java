/*
 * Elasticsearch driver for the shared VDBBOSESClient base. createClient builds the REST client,
 * either from a platform region or from host settings, records default shard and replica counts,
 * and pings the server. The base class then calls the overrides for the version check, the
 * script_score search JSON, the index mapping and added-field JSON, filter translation, and
 * rebuilding field metadata from a stored mapping. Only versions 8.15 to 8.17 pass the version
 * check, and a failure just logs a warning.
 */
package kd.ai.vdb.drivers.es;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import kd.ai.vdb.Filter;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBException;
import kd.ai.vdb.drivers.common.BOSESClientManager;
import kd.ai.vdb.drivers.common.BOSESRangeQueryBuilder;
import kd.ai.vdb.drivers.common.IKTokenizeType;
import kd.ai.vdb.drivers.common.VDBBOSESClient;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.ServerFeatures;
import kd.ai.vdb.objects.TextFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.util.StringUtils;

import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.script.Script;

public class ES68Client extends VDBBOSESClient {
    /**
     * createClient sets this to true on both paths, so canBeClose reports false once a client
     * exists.
     */
    private boolean isSingleInstance = false;
    /**
     * Index defaults used when a collection specifies none. createClient overwrites both fields
     * from configuration.
     */
    private int defaultShards = 5;
    private int defaultReplicas = 2;

    @Override
    protected RestHighLevelClient createClient(VDBClientConfig vdbClientConfig) {
        // A non-empty region takes the client and its shard and replica settings from
        // ElasticSearchFactory. Otherwise they come from the driver's own host configuration.
        String region = vdbClientConfig.getProperty("ai.es.region");
        RestHighLevelClient client;
        //如果配置了region，则使用ElasticSearchFactory.getEsClient(String region);
        int defaultShards = 5;
        int defaultReplicas = 2;
        this.isSingleInstance = true;
        if(!StringUtils.isEmpty(region)){
            client = ElasticSearchFactory.getEsClient(region);
            Map<String, String> bosConfig = ElasticSearchFactory.getServerConfig(region);
            this.defaultShards = getIntConfig(bosConfig.get(shardsKey), defaultShards);
            this.defaultReplicas = getIntConfig(bosConfig.get(replicasKey), defaultReplicas);
        }else{
            client = createHighLevelClient(vdbClientConfig);
            this.defaultShards = getIntConfig(vdbClientConfig.getProperty(shardsKey), defaultShards);
            this.defaultReplicas = getIntConfig(vdbClientConfig.getProperty(replicasKey), defaultReplicas);
        }
        // Validated after either path. A shard count of 0 throws, while 0 replicas is allowed.
        if(this.defaultShards < 1){
            throw new IllegalArgumentException("shards can't less than 1");
        }
        if(this.defaultReplicas < 0){
            throw new IllegalArgumentException("replicas must big than 0");
        }
        try {
            // Both a false ping and an IOException abort client creation, so an unreachable server
            // fails here rather than on first use.
            if (!client.ping(RequestOptions.DEFAULT)){
                throw new VDBException("ping server failed");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return client;
    }

    private RestHighLevelClient createHighLevelClient(VDBClientConfig config) {

        if (ArrayUtils.isEmpty(config.getHosts())) {
            throw new IllegalArgumentException("must have one host at least ");
        }
        RestClientBuilder restClientBuilder = createRestClientBuilder(config, httpAsyncClientBuilder -> {
            // With no user, no credentials provider is set and auth caching is disabled.
            if (StringUtils.isEmpty(config.getUser())) {
                httpAsyncClientBuilder.disableAuthCaching();
            } else {
                httpAsyncClientBuilder.setDefaultCredentialsProvider(
                        createCredentialsProvider(config.getUser(), config.getPassword()));
            }
            httpAsyncClientBuilder.setSSLContext(createSslContext(config));
        });

        return BOSESClientManager.current().getOrCreate(config, restClientBuilder);
    }

    private SSLContext createSslContext(VDBClientConfig config) {
        SSLContext sslContext;
        try {
            // Only the first host's scheme decides whether SSL is used. A plain-http first host,
            // or any failure while building, yields a null context.
            final boolean https = config.getHosts()[0].isHttps();
            if (!https) {
                sslContext = null;
            } else {
                // Built with no key or trust material added.
                SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                sslContext = sslContextBuilder.build();
            }
        } catch (Exception ex) {
            sslContext = null;
        }
        return sslContext;
    }

    @Override
    protected void checkVersion() {
        // The result is ignored, so an unsupported version only logs a warning.
        validVersion();
    }

    protected boolean validVersion() {
        final String verNumber = getVersion();
        // Prefix match on the version string. Example: "8.16.1" passes, while "8.18.0" and
        // "7.10.2" fail.
        final boolean valid = verNumber.startsWith("8.15") ||
                verNumber.startsWith("8.16") ||
                verNumber.startsWith("8.17");
        if (!valid) {
            log.warn("invalidate ES version:" + verNumber + " , only support 8.15.x, 8.16.x, 8.17.x");
        }
        return valid;
    }

    /**
     * 获取特性。对于KD自定义的字段或接口，如果集群未部署不在支持特性列表内。
     *
     * @return 返回集群支持的特性列表。
     */
    public Set<ServerFeatures> getFeatures() {
        final Set<ServerFeatures> features = new HashSet<>();
        // Vector search is advertised only for accepted versions. Keyword search depends on the IK
        // analysis plugin being installed, whatever the version.
        if (validVersion()) {
            features.add(ServerFeatures.VECTOR_SEARCH);
        }
        String ikPluginName = "analysis-ik";
        if (containsPlugin(ikPluginName)) {
            features.add(ServerFeatures.KEYWORD_SEARCH);
        }
        return features;
    }

    @Override
    protected String buildSearchRequest(CollectionMeta collection, String destVectorFieldName, double[] destVector, int topk, Filter filter) {
        // The filter query is wrapped in script_score, and size is topk. Example: topk 10 with no
        // filter gives {"size":10,"query":{"script_score":{"query":{"match_all":
        // {}},"script":{"source":...,"params":...}}}}.
        String fmt = "{\"size\":%d,\"query\": {\"script_score\": {\"query\": %s,\"script\":%s }}}";
        final VectorFieldMeta v = collection.getVectorField(destVectorFieldName);
        final VectorSimilarity similarity = v.getSimilarity();
        Script script = BOSESRangeQueryBuilder.buildScript(destVectorFieldName, destVector, similarity);
        Map<String, Object> jsonMap = new HashMap<>();
        // The script code and its parameters go into a map so ObjectMapper can write them as the
        // JSON script object.
        jsonMap.put("source", script.getIdOrCode());
        jsonMap.put("params", script.getParams());
        ObjectMapper mapper = new ObjectMapper();
        try {
            String query;
            if (null == filter) {
                query = "{\"match_all\": {}}";
            } else {
                // The query builder's string form is inserted as the inner query JSON.
                query = filter.accept(new ESFilterVisitor(collection)).toString();
            }
            String jsonScript = mapper.writeValueAsString(jsonMap);
            return String.format(fmt, topk, query, jsonScript);
        } catch (IOException e) {
            throw new VDBException("buildRequestJson error", e);
        }

    }

    @Override
    protected XContentBuilder createFieldMapping(CollectionMeta collection) throws IOException {
        final XContentBuilder builder = XContentFactory.jsonBuilder();
        // A collection shard count above 0 overrides the default. Example: getShards() 0 falls
        // back to defaultShards, 5 unless configured.
        int shards = this.defaultShards;
        if(collection.getShards() > 0){
            shards = collection.getShards();
        }
        int replicas = this.defaultReplicas;
        // The replica test is ">= 0", so an explicit 0 replicas is kept and only a negative value
        // falls back to the default.
        if(collection.getReplicas() >= 0){
            replicas = collection.getReplicas();
        }

        builder.startObject();
        builder.startObject("settings")
                //the number of primary shards that an index should have.
                .field("number_of_shards", shards)
                //the number of replicas each primary shard has.
                .field("number_of_replicas", replicas);
        // Sets the index-wide default similarity, the scoring used for text fields, to the
        // configured method.
        builder.startObject("similarity")
                .startObject("default")
                .field("type", ES68Config.current().getDefaultScoreMethod())
                .endObject()
                .endObject();
        builder.endObject();
        builder.startObject("mappings");
        builder.startObject("properties");
        appendFieldMetas(builder, collection.getFields());
        //define properties
        builder.endObject();
        // The dynamic setting comes from ES68Config and defaults to "strict", which makes
        // Elasticsearch reject documents with unmapped fields.
        builder.field("dynamic", ES68Config.current().getDynamicMode());
        builder.endObject();
        builder.endObject();
        return builder;
    }

    private static void appendFieldMetas(XContentBuilder builder, FieldMeta[] fields) throws IOException {
        for (final FieldMeta field : fields) {
            // Runs before the system-field skip, so even a system vector field must be of type
            // double.
            if(field instanceof VectorFieldMeta && ((VectorFieldMeta)field).getVectorType() != DataType.DOUBLE){
                throw new VDBException("ES vector field must be double type");
            }
            // System fields are left out of the mapping.
            if (field.isSystemField()) {
                continue;
            }
            builder.startObject(field.getName());
            builder.field("type", ESDataType.from(field.getDataType()));
            if (field instanceof VectorFieldMeta) {
                builder.field("dims", ((VectorFieldMeta) field).getDims());
                builder.field("similarity", ESVectorSimilarity.toStoreSimilarity(((VectorFieldMeta) field).getSimilarity()));
            } else if (field instanceof TextFieldMeta) {
                TokenizeType tokenizeType = ((TextFieldMeta) field).getTokenizeType();
                // NONE text fields are stored but not indexed and have no analyzer. Any other
                // tokenize type goes through IKTokenizeType.from, which accepts only DEFAULT.
                if (tokenizeType == TokenizeType.NONE) {
                    builder.field("index", false);
                } else {
                    builder.field("index", true);
                    builder.field("analyzer", IKTokenizeType.from(((TextFieldMeta) field).getTokenizeType()));
                }
            }
            builder.endObject();
        }
    }

    @Override
    protected XContentBuilder createAddFieldsMapping(String collectionName, FieldMeta[] fields) throws IOException {
        // Used when adding fields to an existing index: it writes only a properties object, with
        // no settings or dynamic mode.
        final XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject();
        builder.startObject("properties");
        appendFieldMetas(builder, fields);
        builder.endObject();
        builder.endObject();
        return builder;
    }

    @Override
    protected boolean canBeClose() {
        return !this.isSingleInstance;
    }

    @Override
    protected QueryBuilder createFilterQueryBuilder(CollectionMeta meta, Filter filter) {
        return filter.accept(new ESFilterVisitor(meta));
    }

    @Override
    protected DataType getDataType(String dataType) {
        return ESDataType.to(dataType);
    }

    @Override
    protected VectorFieldMeta buildVectorField(Map<String, Object> mapping, String field) {
        // Values from a parsed mapping are boxed, so dims must arrive as an Integer for this cast
        // to succeed.
        final int dims = (int) mapping.get("dims");
        final String similarity = (String) mapping.get("similarity");
        final VectorSimilarity vectorSimilarity = ESVectorSimilarity.fromStoreSimilarity(similarity);
        return new VectorFieldMeta(field, DataType.DOUBLE, dims, vectorSimilarity);
    }

    @Override
    protected TextFieldMeta buildTextField(Map<String, Object> mapping, String field) {
        // A missing "index" key counts as indexed. This reverses appendFieldMetas: index false
        // becomes NONE, and otherwise the analyzer name goes to IKTokenizeType.to, where a missing
        // name gives NONE and an unknown name throws.
        final boolean index = (boolean)mapping.getOrDefault("index", true);
        if(index){
                final String analyzer = (String)mapping.get("analyzer");
                return FieldMeta.text(field, IKTokenizeType.to(analyzer));
        }else{
            return FieldMeta.text(field, TokenizeType.NONE);
        }
    }


}
