package egnc.moh.base.web.manager.health;

import java.util.Map;

/**
 * Where and how a step upload is sent: endpoint url, login token, plan id and extra headers.
 */
public class StartOption {
    private final String url;
    private final String token;
    private final String planId;
    private final Map<String, String> headers;

    public StartOption(String url, String token, String planId, Map<String, String> headers) {
        this.url = url;
        this.token = token;
        this.planId = planId;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public String getPlanId() {
        return planId;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
