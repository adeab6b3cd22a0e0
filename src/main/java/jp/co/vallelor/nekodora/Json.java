/*
 * Builds an org.json object from a flat key/value argument list and turns put's checked exception
 * into an unchecked one.
 */
package jp.co.vallelor.nekodora;

import org.json.JSONException;
import org.json.JSONObject;

public class Json {
    /**
     * Builds an object from alternating keys and values. A null value leaves its key out, as
     * JSONObject.put does.
     */
    public static JSONObject newJson(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // An odd count drops the trailing key: newJson("a", 1, "b") gives {"a":1}.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
