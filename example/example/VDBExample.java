/*
 * Runs one pass over the client API against a local server. It recreates a collection named docs
 * with an id, a keyword tag, a text body, an int stars field, a datetime created field and a
 * 3-dimensional cosine vector field, then inserts four rows. It then runs vector searches, a
 * filtered page query and an id lookup, and deletes by id, by filter and then everything before
 * dropping the collection. Each step prints its result, so the effect of every call shows in
 * order. The client is initialised before any other call and closed last.
 */
package example;

import java.util.Arrays;
import java.util.Date;

import kd.ai.vdb.BoolOperator;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.drivers.es.ES68Client;
import kd.ai.vdb.filterImpl.BoolFilter;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.filterImpl.RangeFilter;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;

/**
 * The caller's part, against an Elasticsearch server on 127.0.0.1 at the port given (default 9200).
 */
public class VDBExample {
    public static void main(String[] args) {
        // When a first argument is given it must parse as an int, or parseInt throws
        // NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        ES68Client client = new ES68Client();
        // No user and no password, and a single plain-http host.
        client.init(new VDBClientConfig(null, null, new VDBClientConfig.Host("127.0.0.1", port, false)));
        // Dropping a leftover collection first lets createCollection start from a fresh schema on
        // repeated runs.
        if (client.existsCollection("docs")) {
            client.dropCollection("docs");
        }
        CollectionMeta meta = new CollectionMeta();
        meta.setName("docs");
        meta.setShards(1);
        // An explicit 0, unlike the -1 default of CollectionMeta, asks for no replicas at all.
        meta.setReplicas(0);
        meta.addField(new IdFieldMeta());
        meta.addField(new FieldMeta("tag", DataType.STRING, true));
        meta.addField(FieldMeta.text("body", TokenizeType.DEFAULT));
        meta.addField(new FieldMeta("stars", DataType.INT, true));
        meta.addField(new FieldMeta("created", DataType.DATETIME, true));
        // The field declares 3 dimensions, and every vec value inserted and every query vector
        // below has exactly three values.
        meta.addField(new VectorFieldMeta("vec", DataType.DOUBLE, 3, VectorSimilarity.COSINE));
        client.createCollection(meta);
        System.out.println("created: " + client.queryMeta("docs"));

        // Each row's values follow the order of the field-name array. The dates are epoch
        // milliseconds and 86400000 is one day, so a to d are created on four consecutive days
        // from the epoch.
        client.insert("docs", new String[]{"_id", "tag", "body", "stars", "created", "vec"}, new Object[][]{
                {"a", "red", "the quick brown fox", 5, new Date(0), new double[]{1, 0, 0}},
                {"b", "red", "a lazy dog sleeps", 3, new Date(86400000L), new double[]{0.9, 0.1, 0}},
                {"c", "blue", "quick blue birds", 4, new Date(2 * 86400000L), new double[]{0, 1, 0}},
                {"d", "blue", "nothing to see", 1, new Date(3 * 86400000L), new double[]{0, 0, 1}}});
        System.out.println("count: " + client.count("docs"));

        // By cosine, a scores about 0.999 and b about 0.998, while c scores about 0.05 and d 0. So
        // a and b are the two nearest to this vector.
        double[] near = {1, 0.05, 0};
        print("search", client.search("docs", "vec", near, 2, new String[]{"tag", "stars"}));
        // The tag filter leaves only c and d, so a top 2 of two candidates returns both, whichever
        // is nearer.
        print("search tag=blue", client.search("docs", "vec", near, 2, new String[]{"tag"}, new EqualFilter("tag", "blue")));
        QueryParameters parameters = new QueryParameters("docs", 0, 10, new String[]{"tag", "stars"});
        // stars has an inclusive lower bound of 4 and no upper bound. Of the red rows, a has 5
        // stars and b has 3, so only a matches.
        parameters.setFilter(new BoolFilter(BoolOperator.AND, new EqualFilter("tag", "red"), new RangeFilter("stars", 4, true, null, false)));
        print("query tag=red and stars>=4", client.query(parameters));
        print("queryByIds c,d", client.queryByIds("docs", new Object[]{"c", "d"}, new String[]{"body", "created"}));

        client.delete("docs", new Object[]{"a"});
        System.out.println("count after deleting a: " + client.count("docs"));
        // The filter form returns a count. The blue rows are c and d.
        System.out.println("deleted by tag=blue: " + client.delete("docs", new EqualFilter("tag", "blue")));
        System.out.println("count: " + client.count("docs"));
        System.out.println("deleteAll: " + client.deleteAll("docs") + ", count: " + client.count("docs"));
        client.dropCollection("docs");
        System.out.println("exists after drop: " + client.existsCollection("docs"));
        client.close(true);
    }

    /**
     * Prints each row as name=value pairs in the order of the result meta's fields. A double[] is
     * expanded with Arrays.toString, and a Date is shown as an Instant in UTC rather than by
     * Date's local-time toString.
     */
    private static void print(String title, CollectionData data) {
        System.out.println(title + ":");
        FieldMeta[] fields = data.getMeta().getFields();
        for (int row = 0; row < data.size(); row++) {
            StringBuilder sb = new StringBuilder("  ");
            for (FieldMeta field : fields) {
                Object value = data.getValue(row, field.getName());
                sb.append(field.getName()).append('=').append(value instanceof double[] ? Arrays.toString((double[]) value)
                        : value instanceof Date ? ((Date) value).toInstant() : value).append(' ');
            }
            System.out.println(sb.toString().trim());
        }
    }
}
