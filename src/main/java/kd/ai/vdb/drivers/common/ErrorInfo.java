package kd.ai.vdb.drivers.common;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error of one failed bulk item: its type, such as mapper_parsing_exception, and its reason.
 */
public class ErrorInfo {
    @JsonProperty("type")
    private String type;
    @JsonProperty("reason")
    private String reason;

    public String getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }
}
