package net.bradalin.api.rest.v2;

import java.io.IOException;

import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.SearchResult;

/**
 * Search by name over all mounts, or one mount and folder.
 */
public class RSearch extends Resource {
    public RSearch(Api api) {
        super(api, "/search");
    }

    /**
     * Fields left null (or a limit of 0) are not sent.
     */
    public static class QueryParameters {
        public String query;
        public String mountId;
        public String path;
        public int limit;
        /** name, size or mtime */
        public String sortField;
        /** asc or desc */
        public String sortDir;
        public String mimeType;
    }

    public SearchResult query(QueryParameters qp) throws IOException, JsonException {
        return result(Request.Method.GET, query("query", qp.query, "mountId", qp.mountId, "path", qp.path,
                "limit", qp.limit > 0 ? String.valueOf(qp.limit) : null, "sortField", qp.sortField,
                "sortDir", qp.sortDir, "mimeType", qp.mimeType), null, SearchResult.class);
    }
}
