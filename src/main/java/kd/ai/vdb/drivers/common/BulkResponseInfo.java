/*
 * Jackson-mapped form of an Elasticsearch bulk response, holding the took value, the overall
 * errors flag and one ResponseInfo per action item. getErrorInfo turns the failed items into a
 * text report grouped by error type.
 */
package kd.ai.vdb.drivers.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BulkResponseInfo {
    @JsonProperty("took")
    private int took;
    @JsonProperty("errors")
    private boolean errors;
    @JsonProperty("items")
    private ResponseInfo[] items;
    public BulkResponseInfo() {

    }

    public BulkResponseInfo(int took, boolean errors, ResponseInfo[] items) {
        this.took = took;
        this.errors = errors;
        this.items = items;
    }

    public int getTook() {
        return took;
    }

    public boolean isErrors() {
        return errors;
    }

    public ResponseInfo[] getItems() {
        return items;
    }

    /**
     * Only each item's index entry is inspected, and only entries with an error are counted. In
     * simple mode just the ids are listed; otherwise each id is followed by ":" and the reason.
     * Each error type becomes one line of the form type:id1,id2 ending in the platform line
     * separator. Line order follows HashMap iteration, so it is unspecified. When no errors are
     * found the result is an empty string, and items must be non-null.
     */
    public String getErrorInfo(boolean simple) {
        Map<String, List<String>> errors = new HashMap<String, List<String>>();
        for (ResponseInfo item: items) {
            if (item.getIndex() != null && item.getIndex().getError() != null) {
                if (simple) {
                    errors.computeIfAbsent(item.getIndex().getError().getType(), k -> new ArrayList<>())
                            .add(item.getIndex().getId());
                } else {
                    errors.computeIfAbsent(item.getIndex().getError().getType(), k -> new ArrayList<>())
                            .add(item.getIndex().getId()+ ":" + item.getIndex().getError().getReason());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry: errors.entrySet()) {
            sb.append(entry.getKey()).append(":").append(
                    String.join(",", entry.getValue())
            ).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
