/*
 * Stand-in for the bank-gateway host: the current request's bank parameters, charset and running
 * params, held per thread. The host fills the parameters and charset before it calls the plug-in.
 */
package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

public class RequestContextUtils {
    private static final ThreadLocal<Map<String, String>> PARAMETERS = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Map<String, Object>> RUNNING = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<String> CHARSET = ThreadLocal.withInitial(() -> "UTF-8");

    /** Starts a new request: its bank parameters and charset, and no running params yet. */
    public static void begin(Map<String, String> bankParameters, String charset) {
        PARAMETERS.set(new HashMap<>(bankParameters));
        RUNNING.set(new HashMap<>());
        CHARSET.set(charset);
    }

    public static String getBankParameterValue(String name) {
        return PARAMETERS.get().get(name);
    }

    public static String getCharset() {
        return CHARSET.get();
    }

    public static void setRunningParam(String key, Object value) {
        RUNNING.get().put(key, value);
    }

    public static Object getRunningParam(String key) {
        return RUNNING.get().get(key);
    }
}
