/*
 * Jackson binding for a response object whose "index" entry carries a document's index name, id,
 * status, error, version and result. Fields are filled directly through their annotations, since
 * the class has no setters and its constructors are private.
 */
package kd.ai.vdb.drivers.common;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ResponseInfo {
    private ResponseInfo() {
    }

    /**
     * Stays null when the response has no "index" key.
     */
    @JsonProperty("index")
    private IndexInfo index;

    public IndexInfo getIndex() {
        return index;
    }

    public static class IndexInfo {
        @JsonProperty("_index")
        private String index;
        @JsonProperty("_id")
        private String id;
        /**
         * Primitive int, so it reads 0 when the key is absent; the same holds for version.
         */
        @JsonProperty("status")
        private int status;

        @JsonProperty("error")
        private ErrorInfo error;

        @JsonProperty("_version")
        private int version;
        @JsonProperty("result")
        private String result;

        public String getIndex() {
            return index;
        }

        public String getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }

        public ErrorInfo getError() {
            return error;
        }

        public int getVersion() {
            return version;
        }

        public String getResult() {
            return result;
        }
    }
}
