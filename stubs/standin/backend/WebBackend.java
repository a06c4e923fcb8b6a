// Stand-in for the app's H5 page server (part of the backend stand-in): serves the pages that
// WebViewActivity loads from under the base URL. Each page is built from what the request carried:
// its title names the page, and it greets the signed-in user whose token came in the app's cookie
// query parameters (or nobody). Every load is kept in `visits` with those parameters.
package standin.backend;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebBackend {

    /** The page paths served. */
    public static final String PAGE = "/h5/index.html";

    /** The query parameters of each page load, oldest first. */
    public final List<Map<String, String>> visits = Collections.synchronizedList(new ArrayList<>());

    public WebBackend(BackendStandIn server) {
        server.on("GET", PAGE, r -> {
            visits.add(r.query);
            String token = r.query.get("_evyd_wlapp_token");
            String title = r.query.getOrDefault("title", r.path.substring(r.path.lastIndexOf('/') + 1));
            return new BackendStandIn.Raw("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1><p>"
                    + (token == null || token.isEmpty() ? "Not signed in" : "Signed in") + "</p></body></html>");
        });
    }
}
