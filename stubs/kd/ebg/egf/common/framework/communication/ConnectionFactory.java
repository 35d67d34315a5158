/*
 * Stand-in for the bank-gateway host: where and how the host sends a packed request.
 */
package kd.ebg.egf.common.framework.communication;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionFactory {
    private String uri;
    private final Map<String, String> httpHeaders = new LinkedHashMap<>();

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getHttpHeader(String name) {
        return httpHeaders.get(name);
    }

    public void setHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }
}
