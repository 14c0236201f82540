/*
 * Search capabilities a driver reports for its connected server.
 */
package kd.ai.vdb.objects;

public enum ServerFeatures {
    VECTOR_SEARCH, KEYWORD_SEARCH
}
