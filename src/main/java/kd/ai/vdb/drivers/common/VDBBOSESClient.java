/*
 * Implements the vector-database client contract on an Elasticsearch-style REST cluster. Each
 * collection maps to a per-account index, and rows move through bulk, search, multi-get and
 * delete-by-query requests. Field metadata is rebuilt on demand from the index mapping. Subclasses
 * supply client construction, the version check, mapping JSON, the search body, filter translation
 * and type mapping, while this class handles request logging, status checks and response parsing.
 * init must run first because it assigns the client that every request uses, and most requests go
 * through performRequest, which logs the call, rejects non-200 replies and wraps failures in
 * VDBException.
 */
package kd.ai.vdb.drivers.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.ai.vdb.ArrayTools;
import kd.ai.vdb.EncryptUtils;
import kd.ai.vdb.Filter;
import kd.ai.vdb.JsonUtils;
import kd.ai.vdb.MapUtils;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBConfig;
import kd.ai.vdb.VDBException;
import kd.ai.vdb.misc.VDBTraceSpan;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.ScoreFieldMeta;
import kd.ai.vdb.objects.TextFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;

public abstract class VDBBOSESClient implements VDBClient
{
    protected final Log log = LogFactory.getLog(getClass());
    /**
     * Assigned in init and shared by every request method, so calling anything before init fails
     * on a null client.
     */
    private RestHighLevelClient client;
    protected static final String shardsKey = "shardsnumber";
    protected static final String replicasKey = "replicasnumber";
    /**
     * Static, so it is built once when the class loads and shared by all instances.
     */
    private static final PoolingNHttpClientConnectionManager connectionManager;
    /**
     * Kept so close can hand the same configuration back to BOSESClientManager when releasing.
     */
    private VDBClientConfig vdbClientConfig;
    static
    {
        try
        {

            // The reactor gets ten I/O threads per available processor, so a 4-core host gets 40
            // threads.
            IOReactorConfig ioReactorConfig = IOReactorConfig.custom().
                    setIoThreadCount(Runtime.getRuntime().availableProcessors() * 10).
                    build();
            DefaultConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);
            connectionManager = new PoolingNHttpClientConnectionManager(ioReactor);
            connectionManager.setMaxTotal(BOSESConfig.current().getMaxConnTotal());
        }
        catch (IOReactorException e)
        {
            // An exception thrown from a static initializer surfaces as a class initialization
            // error, so the class cannot be loaded at all.
            throw new VDBException("create PoolingNHttpClientConnectionManager error", e);
        }
    }

    @Override
    public void init(VDBClientConfig vdbConfig)
    {
        // The client is assigned before checkVersion because subclass checks that use getVersion
        // or containsPlugin send requests through it.
        this.vdbClientConfig = vdbConfig;
        this.client=createClient(vdbConfig);
        try
        {
            checkVersion();
        }
        catch (VDBException ex)
        {
            log.error(ex);
            // A failed version check is always logged, but it only stops initialization when the
            // configuration asks for that, so by default the client stays usable.
            if(BOSESConfig.current().getThrowExWhenInvalidVersion())
            {
                throw ex;
            }
        }
    }

    protected abstract void checkVersion();

    protected abstract RestHighLevelClient createClient(VDBClientConfig config);

    protected int getIntConfig(String item, int defaultValue)
    {
        // Empty or null text falls back to the default, while non-numeric text makes parseInt
        // throw NumberFormatException.
        if (StringUtils.isEmpty(item))
        {
            return defaultValue;
        }

        return Integer.parseInt(item);
    }

    protected RestClientBuilder createRestClientBuilder(VDBClientConfig config, Consumer<HttpAsyncClientBuilder> buildActions)
    {
        RestClientBuilder restClientBuilder = RestClient.builder(config.getHttpHosts()).
                setMaxRetryTimeoutMillis(BOSESConfig.current().getBOSEsMaxRetryTimeOut()).
                setHttpClientConfigCallback(httpClientBuilder ->
                {
                    // The caller's actions run first, so the keep-alive, connection limits and
                    // credentials set below override any conflicting settings they made.
                    buildActions.accept(httpClientBuilder);
                    int keepAliveDuration = BOSESConfig.current().getBOSEsKeepAliveDuration();
                    // Keep-alive is overridden only for positive values, which are read as
                    // seconds, so 30 keeps connections for 30000 ms; zero or less keeps the
                    // library default.
                    if (keepAliveDuration > 0)
                    {
                        httpClientBuilder.setKeepAliveStrategy((httpResponse, httpContext) -> TimeUnit.SECONDS.toMillis(keepAliveDuration));
                    }
                    httpClientBuilder.setMaxConnPerRoute(BOSESConfig.current().getMaxConnPerRoute()).
                            setMaxConnTotal(BOSESConfig.current().getMaxConnTotal());
                    // Basic authentication is attached only when a user name is configured.
                    if (!StringUtils.isEmpty(config.getUser()))
                    {
                        CredentialsProvider credentialsProvider = createCredentialsProvider(config.getUser(), config.getPassword());
                        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    }
                    return httpClientBuilder;
                }).
                setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder.
                        setConnectTimeout(BOSESConfig.current().getBOSEsConnectTimeOut()).
                        setSocketTimeout(BOSESConfig.current().getBOSEsSocketTimeOut())
                );
        return restClientBuilder;
    }

    protected CredentialsProvider createCredentialsProvider(String username, String password)
    {
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        // The stored password is decrypted here and applies to any host and realm.
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(username, EncryptUtils.decrypt(password))
        );
        return credentialsProvider;
    }

    protected abstract String buildSearchRequest(CollectionMeta collection, String destVectorFieldName, double[] destVector, int topk, Filter filter);

    @Override
    public void createCollection(CollectionMeta collection)
    {
        try
        {
            // The body is the mapping the subclass builds, and it goes to the account-scoped index
            // name, not the raw collection name.
            Request request = new Request("PUT", "/" + getIndexName(collection.getName()));
            String mappingJson = Strings.toString(createFieldMapping(collection));
            request.setJsonEntity(mappingJson);
            Response response = performRequest(request);
            Map<String, Object> map = ResponseParser.parse(response, Map.class);
            // A reply without the acknowledged key counts as failure here, unlike in
            // dropCollection.
            boolean acknowledged = (boolean) map.getOrDefault("acknowledged", false);
            if (!acknowledged)
            {
                throw new VDBException("create collection error");
            }
            // After creation, waits up to five seconds for the index to reach at least yellow, so
            // callers do not get back a collection that cannot serve requests yet.
            if(!healthCheck(collection.getName()))
            {
                throw new VDBException("collection " + collection.getName() + " health status is not yellow or green");
            }
        }
        catch (IOException e)
        {
            throw new VDBException("create collection error", e);
        }
    }

    protected boolean healthCheck(String collectionName)
    {
        try
        {
            // Asks the cluster to wait up to five seconds for yellow or better on this index only,
            // then reports the status it reached.
            ClusterHealthResponse healthResponse = client.cluster().health(new ClusterHealthRequest(getIndexName(collectionName)).
                    waitForYellowStatus().timeout(TimeValue.timeValueSeconds(5)), RequestOptions.DEFAULT);

            if(healthResponse.getStatus() == ClusterHealthStatus.GREEN)
            {
                return true;
            }
            else if(healthResponse.getStatus() == ClusterHealthStatus.YELLOW)
            {
                log.warn("collection " + collectionName + " health status is yellow");
                return true;
            }
            else
            {
                // Red, meaning a primary shard is unassigned, or any other status reports the
                // collection as unhealthy.
                return false;
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected abstract XContentBuilder createFieldMapping(CollectionMeta collection) throws IOException;

    protected abstract XContentBuilder createAddFieldsMapping(String collectionName, FieldMeta[] fields) throws IOException;

    protected String getIndexName(String collectionName)
    {
        // Appends the current account id and lowercases the result, so "Docs" under account "A1"
        // becomes "docs_a1". The same collection name is therefore isolated per account, and case
        // differences collapse to one index.
        return (collectionName+"_"+ RequestContext.get().getAccountId()).toLowerCase();
    }

    @Override
    public void dropCollection(String collectionName)
    {
        Request request = new Request("DELETE", "/" + getIndexName(collectionName));
        Response response = performRequest(request);
        // Logged before the reply is parsed, so the warning appears even if the acknowledgement
        // check then fails.
        log.warn("dropped collection " + collectionName);
        Map<String, Object> map = ResponseParser.parse(response, Map.class);
        // Here a missing acknowledged key counts as success, so only an explicit false raises an
        // error.
        boolean acknowledged = (boolean) map.getOrDefault("acknowledged", true);
        if (!acknowledged)
        {
            throw new VDBException("drop collection error");
        }
    }

    @Override
    public void appendFields(String collectionName, FieldMeta[] fields)
    {
        try
        {
            // Adds fields to the existing index mapping; the subclass builds the JSON for the new
            // fields only.
            Request request = new Request("PUT", "/" + getIndexName(collectionName) + "/_mapping/");
            String mappingJson = Strings.toString(createAddFieldsMapping(collectionName, fields));
            request.setJsonEntity(mappingJson);
            // The reply body is not inspected, so success rests on performRequest's status check
            // alone.
            performRequest(request);
        }
        catch (IOException e)
        {
            throw new VDBException("add fields error", e);
        }
    }

    protected Response performRequest(Request request)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            // The log line carries the method, the endpoint and, when present, the body, truncated
            // by getEntityContent to the configured size.
            sb.append("VDBReq:").append(request.getMethod()).append(":").append(request.getEndpoint());
            if (request.getEntity() != null)
            {
                sb.append(System.lineSeparator());
                sb.append(getEntityContent(request.getEntity()));
            }
            log.info(sb.toString());
            Response response = client.getLowLevelClient().performRequest(request);
            // Any status other than 200, even another 2xx, is treated as an error.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                throw new VDBException("performRequest error: " + response.getStatusLine().getReasonPhrase());
            }
            if (response.hasWarnings())
            {
                sb.setLength(0);
                sb.append("____vdb performRequest Warnings____");
                // All warning strings are joined with no separator into one log entry.
                response.getWarnings().forEach(sb::append);
                log.warn(sb.toString());
            }

            return response;
        }
        catch (ElasticsearchStatusException ex)
        {
            StringBuilder sb = new StringBuilder();
            int status = ex.status().getStatus();
            sb.append("____vdb performRequest error(ElasticsearchStatusExceptionEx)____").append(System.lineSeparator()).
                    append("VDBResp status:").append(status);
            log.error(sb.toString());
            throw new VDBException("perform request error:" + status, ex);
        }
        catch (ResponseException e)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("____vdb performRequest error(ResponseEx)____").append(System.lineSeparator()).
                    append("VBDResp:").append(getEntityContent(e.getResponse().getEntity()));
            log.error(sb.toString());

            if (e.getResponse().getStatusLine().getStatusCode() != 200)
            {
                throw new VDBException("performRequest error: " + e.getResponse().getStatusLine().getReasonPhrase(), e);
            }
            throw new VDBException("performRequest error", e);
        }
        catch (IOException e)
        {
            log.error("____vdb performRequest error(IO Ex)____");
            throw new VDBException("performRequest error", e);
        }
    }

    String getEntityContent(HttpEntity entity)
    {
        // Returns an empty string for a null entity or a read failure, so logging never fails
        // because of the body.
        String requestContent = "";

        try
        {
            if (entity != null)
            {
                requestContent = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            }
        }
        catch (IOException e)
        {
            log.error("getEntityContent error", e);
        }
        int maxLen = BOSESConfig.current().getRequestLogSize();
        // Truncation applies only when the limit is positive: with a limit of 100, a 250-character
        // body logs as its first 100 characters plus "...". A limit of zero or less logs the whole
        // body.
        if (maxLen > 0 && requestContent.length() > maxLen)
        {
            return requestContent.substring(0, maxLen) + "...";
        }
        return requestContent;
    }

    @Override
    public CollectionMeta queryMeta(String collectionName)
    {
        // The public form includes the score pseudo-field and resolves every mapped field.
        return queryMeta(collectionName, null, true);
    }

    @Override
    public long count(String collectionName)
    {
        Request request = new Request("GET", "/" + getIndexName(collectionName) + "/_count");
        Response response = performRequest(request);
        Map<String, Object> map = ResponseParser.parse(response, Map.class);
        // The count endpoint returns the number of documents in the account-scoped index.
        return (int) map.get("count");
    }

    @Override
    public void insert(String collectionName, String[] fields, Object[][] rows)
    {
        if (fields == null || fields.length == 0)
        {
            throw new IllegalArgumentException("fields is null");
        }
        // The id must lead because the remaining names are looked up in the mapping, and "_id" is
        // not a mapped property.
        if (!fields[0].equals("_id"))
        {
            throw new IllegalArgumentException("id field must be first field");
        }
        // For fields ["_id", "title", "vec"] this copies ["title", "vec"], which are then resolved
        // against the index mapping without the score field.
        String[] queryFields = new String[fields.length - 1];
        System.arraycopy(fields, 1, queryFields, 0, queryFields.length);
        CollectionMeta meta = queryMeta(collectionName, queryFields, false);
        CollectionData data = new CollectionData(meta);
        for (Object[] row : rows)
        {
            // Each row is appended positionally, so its values must follow the order of fields.
            data.append(row);
        }
        insert(data);
    }

    @Override
    public void insert(CollectionData collectionData)
    {
        if (collectionData == null)
        {
            throw new IllegalArgumentException("collectionData is null");
        }
        if (collectionData.getMeta().getIdField() == null)
        {
            throw new IllegalArgumentException("id field not found");
        }
        // Empty data is rejected before any request, because a bulk request with no actions is
        // invalid.
        if (collectionData.size() == 0)
        {
            throw new IllegalArgumentException("collectionData size is zero");
        }

        Request request = new Request("POST", "/_bulk");
        StringBuilder sb = buildBulkInsertRequest(collectionData);

        request.setJsonEntity(sb.toString());
        try (VDBTraceSpan vts = new VDBTraceSpan("ai.vdb.insert", buildInsertParameter(collectionData)))
        {
            Response response = performRequest(request);
            sb.setLength(0);
            // A bulk reply can report success overall while individual items fail, so the per-item
            // errors flag must be checked on top of the status.
            BulkResponseInfo info = ResponseParser.parse(response, BulkResponseInfo.class);
            if (info.isErrors())
            {
                log.error("vdb insert data error:" + JsonUtils.toJson(info));
                throw new VDBException("insert data error:" + info.getErrorInfo(true));
            }
        }
    }

    private String buildInsertParameter(CollectionData collectionData)
    {
        // The trace records only the metadata and the row count, never the row values.
        return "{meta:" + collectionData.getMeta().toString() + ",rows:" + collectionData.size() + "}";
    }

    // escapes a value for use inside a JSON string literal
    private static String escapeJson(Object value)
    {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private StringBuilder buildBulkInsertRequest(CollectionData collectionData)
    {
        StringBuilder sb = new StringBuilder();
        String indexName = getIndexName(collectionData.getMeta().getName());
        for (int i = 0; i < collectionData.size(); i++)
        {
            // Bulk bodies are newline-delimited: an action line naming the index and the escaped
            // id, then the document source on its own line.
            sb.append("{ \"index\": { \"_index\": \"").append(indexName).append("\", \"_id\": \"").append(escapeJson(collectionData.getId(i))).append("\" } }").append(System.lineSeparator());
            sb.append("{");
            FieldMeta[] fieldMetas = collectionData.getMeta().getFields();
            for (int j = 0; j < fieldMetas.length; j++)
            {
                FieldMeta field = fieldMetas[j];
                // System fields such as the id and score are left out of the source, since the id
                // already sits in the action line.
                if (field.isSystemField())
                {
                    continue;
                }
                String fieldName = field.getName();
                // JsonUtils formats the value according to the field's metadata, so vectors, text
                // and numbers are serialized by type.
                String fieldValue = JsonUtils.getJsonValue(collectionData.getMeta().getField(fieldName), collectionData.getValue(i, fieldName));
                sb.append("\"").append(fieldName).append("\":").append(fieldValue);
                // Commas separate fields, and the object is closed with a line break when j
                // reaches the last index of the field list.
                if (j != fieldMetas.length - 1)
                {
                    sb.append(",");
                }
                else
                {
                    sb.append("}").append(System.lineSeparator());
                }
            }
            // Adds one more line break after each document, which keeps the body ending in a
            // newline as the bulk format requires.
            sb.append(System.lineSeparator());
        }
        return sb;
    }

    @Override
    public void delete(String collectionName, Object[] ids)
    {
        if (StringUtils.isEmpty(collectionName))
        {
            throw new IllegalArgumentException("collection name is empty");
        }
        if (ArrayUtils.isEmpty(ids))
        {
            throw new IllegalArgumentException("ids is empty");
        }
        StringBuilder sb = new StringBuilder();
        Request request = new Request("POST", "/_bulk");

        for (Object id : ids)
        {
            // Each id becomes its own delete action line, with quotes and backslashes in the id
            // escaped so the JSON stays well-formed.
            sb.append("{\"delete\": {\"_index\": \"").append(getIndexName(collectionName)).append("\", \"_id\": \"").append(escapeJson(id)).append("\"}}").append(System.lineSeparator());
        }
        request.setJsonEntity(sb.toString());
        sb.setLength(0);
        try (VDBTraceSpan vts = new VDBTraceSpan("ai.vdb.delete", "ids:" + Arrays.toString(ids)))
        {
            Response response = performRequest(request);
            // Records the ids and the user from the request context after the request returns and
            // before the per-item errors are checked.
            log.warn("delete ids [" + Arrays.toString(ids) + "] by" + RequestContext.get().getUserName());
            BulkResponseInfo info = ResponseParser.parse(response, BulkResponseInfo.class);
            if (info.isErrors())
            {

                log.error("delete data error:" + JsonUtils.toJson(info));

                throw new VDBException("delete data error:" + info.getErrorInfo(true));
            }
        }
    }

    @Override
    public long delete(String collectionName, Filter filter)
    {
        if (StringUtils.isEmpty(collectionName))
        {
            throw new IllegalArgumentException("collection name is empty");
        }
        if (filter == null)
        {
            throw new IllegalArgumentException("filter is null");
        }

        // The metadata is loaded without the score field so the subclass can translate the filter
        // against the real mapped fields.
        CollectionMeta collectionAll = queryMeta(collectionName, null, false);
        QueryBuilder qb = createFilterQueryBuilder(collectionAll, filter);
        // The translated query is wrapped as {"query": ...}, which is the body form
        // delete-by-query expects.
        String query = "{\"query\":" + qb.toString() + "}";
        return deleteByFilterExp(collectionName, query);
    }

    /**
     * same as delete * from collectionName
     */
    public long deleteAll(String collectionName)
    {
        // Matches every document, so the index and its mapping stay while all rows are removed.
        String query = "{\"query\": {\"match_all\": {}}}";
        return deleteByFilterExp(collectionName, query);

    }

    private long deleteByFilterExp(String collectionName, String filterExp)
    {
        if (StringUtils.isEmpty(collectionName))
        {
            throw new IllegalArgumentException("collection name is empty");
        }
        if (StringUtils.isEmpty(filterExp))
        {
            throw new IllegalArgumentException("filter is empty");
        }

        String path = "/" + getIndexName(collectionName) + "/_delete_by_query";
        Request request = new Request("POST", path);
        request.setJsonEntity(filterExp);
        try (VDBTraceSpan vts = new VDBTraceSpan("ai.vdb.delete", "deleteAll"))
        {
            Response response = performRequest(request);

            Map<String, Object> map = ResponseParser.parse(response, Map.class);
            // Returns the server's count of removed documents, which may be zero when nothing
            // matched.
            int total = (int) map.get("deleted");
            log.warn("deleted by query:{},{},{}", collectionName, filterExp, total);
            return total;
        }
    }

    @Override
    public void close(boolean forced)
    {
        // A forced close skips the subclass's canBeClose check; either way release is handed the
        // configuration stored in init.
        if(forced || canBeClose())
        {
            BOSESClientManager.current().release(vdbClientConfig,forced);
        }
    }

    @Override
    public void close()
    {
        // Only a closable client is released here, and it is never forced.
        if (canBeClose())
        {
            close(false);
        }
    }

    protected abstract boolean canBeClose();

    @Override
    public CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields)
    {
        return search(collectionName, destVectorFieldName, destVector, topk, selectFields, null);
    }

    @Override
    public CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields, Filter filter)
    {
        if (StringUtils.isEmpty(collectionName))
        {
            throw new IllegalArgumentException("collection name is empty");
        }
        if (StringUtils.isEmpty(destVectorFieldName))
        {
            throw new IllegalArgumentException("search VectorField name is empty");
        }
        if (destVector == null || destVector.length == 0)
        {
            throw new IllegalArgumentException("search vector is empty");
        }
        if (topk <= 0)
        {
            throw new IllegalArgumentException("topk must big than zero");
        }
        try
        {
            // The full metadata, with the score field, is loaded first; when fields are selected,
            // a subset is cut from it for parsing the results.
            CollectionMeta collectionAll = queryMeta(collectionName, null, true);
            CollectionMeta collection;
            if (ArrayUtils.isEmpty(selectFields))
            {
                collection = collectionAll;
            }
            else
            {
                collection = collectionAll.subOf(selectFields);
            }
            // Built before the span opens; the vector in the trace is shortened to the configured
            // maximum number of dimensions.
            String traceParameter = buildSearchParameter(collectionName, destVectorFieldName, destVector, topk, selectFields, filter);

            try (VDBTraceSpan vts = new VDBTraceSpan("ai.vdb.search", traceParameter))
            {
                Request request = new Request("POST", "/" + getIndexName(collection.getName()) + "/_search");
                // The request is built from the full metadata, so the vector field and filter
                // fields resolve even when they are not among the selected fields.
                String script = buildSearchRequest(collectionAll, destVectorFieldName, destVector, topk, filter);
                request.setJsonEntity(script);
                Response response = performRequest(request);
                // Hits are parsed against the selected subset, so only the chosen fields, plus id
                // and score, appear in the result.
                return CollectionDataParser.parseQuery(collection, response);
            }
        }
        catch (IOException e)
        {
            throw new VDBException("search vector error", e);
        }
    }

    private String buildSearchParameter(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields, Filter filter)
    {
        int maxDims = VDBConfig.current().getTraceMaxDims();
        return collectionName + "{" + destVectorFieldName + ":" + ArrayTools.arrayToString(destVector, maxDims) + ",topk:" + topk + ",selectFields:" + Arrays.toString(selectFields) + ",filter:" + (filter == null ? "" : filter.toString()) + "}";
    }

    @Override
    public CollectionData query(String collectionName, int top, String[] selectFields)
    {
        if (StringUtils.isEmpty(collectionName))
        {
            throw new IllegalArgumentException("collection name is empty");
        }
        if (top <= 0)
        {
            throw new IllegalArgumentException("top must big than zero");
        }
        // top is used as the limit with offset 0, so the first top documents are returned.
        return query(collectionName, top, 0, selectFields);
    }

    @Override
    public CollectionData query(String collectionName, int limit, int offset, String[] selectFields)
    {
        // The collection name, limit and field list are passed through to QueryParameters, which
        // takes offset before limit, and no filter is set.
        return query(new QueryParameters(collectionName, offset, limit, selectFields));
    }

    /**
     * query by ids,same as sql : select selectFields* from collectionName where id in (ids)
     */
    public CollectionData queryByIds(String collectionName, Object[] ids, String[] selectFields)
    {
        if (StringUtils.isEmpty(collectionName))
        {
            throw new IllegalArgumentException("collection name is empty");
        }
        if (ArrayUtils.isEmpty(ids))
        {
            throw new IllegalArgumentException("ids is null");
        }
        try
        {
            // When selectFields is null, every mapped field is resolved; otherwise only the named
            // fields are resolved, and an unknown name throws.
            CollectionMeta meta = queryMeta( collectionName,selectFields,true);
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            jsonBuilder.startObject();
            jsonBuilder.startArray("docs");
            // Each id becomes one entry in the multi-get "docs" array, and source filtering is
            // added only when fields are selected.
            for ( Object id : ids )
            {
                jsonBuilder.startObject();
                jsonBuilder.field( "_id", id );
                if(!ArrayUtils.isEmpty( selectFields ))
                {
                    jsonBuilder.field( "_source", selectFields );
                }
                jsonBuilder.endObject();
            }
            jsonBuilder.endArray();
            jsonBuilder.endObject();

            Request request = new Request("GET", "/" + getIndexName(collectionName) + "/_mget");
            request.setJsonEntity(Strings.toString(jsonBuilder));
            Response response = performRequest(request);

            return CollectionDataParser.parseDocs(meta, response);

        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

    }

    @Override
    public CollectionData query(QueryParameters parameters)
    {
        String collectionName = parameters.getCollectionName();
        int limit = parameters.getLimit();
        int offset = parameters.getOffset();
        String[] selectFields = parameters.getSelectFields();
        if (StringUtils.isEmpty(collectionName))
        {
            throw new IllegalArgumentException("collection name is empty");
        }
        if (limit <= 0)
        {
            throw new IllegalArgumentException("limit must big than zero");
        }
        if (offset < 0)
        {
            throw new IllegalArgumentException("offset must big than zero");
        }

        CollectionMeta collectionAll = queryMeta(collectionName,null,true);
        CollectionMeta collection;
        if (ArrayUtils.isEmpty(selectFields))
        {
            collection = collectionAll;
        }
        else
        {
            collection = collectionAll.subOf(selectFields);
        }


        try
        {
            // Paging goes in the URL, so offset 20 and limit 10 produce "?from=20&size=10".
            Request request = new Request("POST", "/" + getIndexName(collectionName) + "/_search?from=" + offset + "&size=" + limit);
            StringBuilder sb = new StringBuilder();
            sb.append("{");

            // With selected fields, the body starts as {"_source":{"includes":[...]}, so the
            // server returns only those fields.
            if(!ArrayUtils.isEmpty( parameters.getSelectFields()))
            {
                sb.append("\"_source\":{");
                sb.append("\"includes\":");
                sb.append(JsonUtils.jsonArray( parameters.getSelectFields()));
                sb.append("}");
                sb.append(",");
            }

            if (parameters.getFilter() != null)
            {
                // The filter is translated against the full metadata so it can refer to fields
                // that are not selected.
                QueryBuilder qb = createFilterQueryBuilder(collectionAll, parameters.getFilter());
                sb.append("\"query\":");
                sb.append(qb.toString());
            }
            else
            {
                // Without a filter, every document is matched, and ordering is left to the server.
                sb.append("\"query\": {\"match_all\": {}}");
            }

            sb.append("}");
            request.setJsonEntity(sb.toString());
            try (VDBTraceSpan vts = new VDBTraceSpan("ai.vdb.query", parameters.toString()))
            {
                Response response = performRequest(request);
                return CollectionDataParser.parseQuery(collection, response);
            }
        }
        catch (IOException e)
        {
            throw new VDBException("query data error", e);
        }
    }

    protected abstract  QueryBuilder createFilterQueryBuilder(CollectionMeta collection, Filter filter);

    /**
     * Rebuilds collection metadata from the live mapping: the id field comes first, then the score
     * field when requested, then each mapped field in the order given or in the mapping's key
     * order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private CollectionMeta queryMeta(String collectionName, String[] fields, boolean withScoreField)
    {
        String indexName = getIndexName(collectionName);
        Request request = new Request("GET", "/" + indexName + "/_mapping");
        Response response = performRequest(request);
        CollectionMeta collection = new CollectionMeta();
        collection.setName(collectionName);
        collection.addField(new IdFieldMeta());
        if(withScoreField)
        {
            collection.addField(new ScoreFieldMeta());
        }
        // An empty mapping reply is reported as a missing collection.
        Map mappings = ResponseParser.parse(response, Map.class);
        if (MapUtils.isEmpty(mappings))
        {
            throw new VDBException("collection not found");
        }
        // The mapping reply is keyed by the concrete index name, so properties are read from index
        // name, then "mappings", then "properties".
        Map<String, Object> properties = (Map<String, Object>) MapUtils.getNestedMapValue(mappings, new String[]{indexName, "mappings", "properties"});

        if (MapUtils.isEmpty(properties))
        {
            throw new VDBException("properties not found");
        }
        if (fields == null)
        {
            // A null field list means every property in the mapping.
            fields = properties.keySet().toArray(new String[0]);
        }
        for (String field : fields)
        {
            Map<String, Object> mapping = (Map<String, Object>) properties.get(field);
            if (mapping == null)
            {
                throw new VDBException("field " + field + " not found");
            }
            // The mapping's "type" string is converted by the subclass; vector and text fields
            // need extra attributes from the mapping, so those get dedicated builders.
            DataType dataType = getDataType(mapping.get("type").toString());
            if (dataType == DataType.VECTOR)
            {
                collection.addField(buildVectorField(mapping, field));
            }
            else if (dataType == DataType.TEXT)
            {
                collection.addField(buildTextField(mapping, field));
            }
            else
            {
                // Every other field type gets plain metadata built from its name and converted
                // type.
                collection.addField(new FieldMeta(field, dataType, true));
            }
        }
        return collection;
    }

    @Override
    public boolean existsCollection(String collectionName)
    {
        String indexName = getIndexName(collectionName);
        Request request = new Request("HEAD", "/" + indexName);
        try
        {
            // Calls the low-level client directly, bypassing performRequest, whose non-200 check
            // would turn a missing index into an exception rather than false.
            Response response = client.getLowLevelClient().performRequest(request);
            return response.getStatusLine().getStatusCode() == 200;
        }
        catch (IOException e)
        {
            throw new VDBException("existsCollection error", e);
        }
    }

    protected String getVersion()
    {
        Request request = new Request("GET", "/");
        Response response = performRequest(request);
        Map map = ResponseParser.parse(response, Map.class);
        // Reads the "version" object from the cluster root endpoint and returns its "number"
        // entry.
        Object version = map.get("version");
        if(version instanceof Map)
        {
            return (String)((Map)version).get("number");
        }
        // Raises an error when "version" is missing or not an object, quoting the whole reply.
        throw new VDBException("version info can't be validated:"+JsonUtils.toJson(map));
    }

    protected boolean containsPlugin(String pluginName)
    {
        Request request = new Request("GET", "/_cat/plugins");
        Response response = performRequest(request);
        try
        {
            // The plugins listing is plain text, and a simple substring search means any plugin
            // whose name contains pluginName also counts as a match.
            String pluginsInfo=EntityUtils.toString(response.getEntity(),StandardCharsets.UTF_8);
            return pluginsInfo.contains(pluginName);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Converts the "type" string from an index mapping into the client's DataType, and its result
     * decides which field builder queryMeta uses.
     */
    protected abstract DataType getDataType(String typeName);
    /**
     * Called only for fields whose type converts to VECTOR, with that field's mapping entry.
     */
    protected abstract VectorFieldMeta buildVectorField(Map<String, Object> mapping, String fieldName);

    /**
     * Called only for fields whose type converts to TEXT, with that field's mapping entry.
     */
    protected abstract TextFieldMeta buildTextField(Map<String, Object> mapping, String fieldName);

}
