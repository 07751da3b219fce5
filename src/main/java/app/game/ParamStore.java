/*
 * Holds an int version and a Hashtable of string parameters. getParam returns null when the key is
 * absent, or prints the exception and returns null when the lookup or the cast to String throws.
 */
package app.game;

import java.util.Hashtable;

public final class ParamStore {
    public int version;
    public Hashtable params;

    public ParamStore() {
        params = new Hashtable();
    }

    public final String getParam(String key) {
        try {
            return (String) this.params.get(key);
        } catch (Exception exception) {
            System.out.println("getParam=".concat(exception.toString()));
            return null;
        }
    }

    public final void setParam(String key, String value) {
        params.put(key, value);
    }

    public final void clearParams() {
        params.clear();
    }
}
