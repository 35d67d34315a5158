/*
 * Stand-in for the bank-gateway host: gives back the default text of a message. The host would
 * look the key up in its language packs; this stand-in has none.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
