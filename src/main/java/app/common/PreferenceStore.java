/*
 * Wraps one SharedPreferences file and keeps no state of its own, so any number of short-lived
 * instances can read and write the same values. Values are JSON strings built here and parsed by
 * the handlers that read them. Writes go through apply, so later reads in this process see them at
 * once, while the disk write happens in the background.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's push token state in the app's private preferences: the token being registered under
 * "push_register_<package>" as JSON {token, status}, and the unregistrations still to be confirmed
 * under "push_unregister" as a JSON array of {user_name, token, user_id, project_id}.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    /**
     * Uses the same file name and private mode that the example clears device_id from.
     */
    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
    }

    /**
     * A view of the context's preferences file; every instance reads and writes the same values.
     */
    public static PreferenceStore getInstance(Context context) {
        // No caching: each call builds a new wrapper over the same preferences.
        return new PreferenceStore(context);
    }

    /**
     * Stores {token, status} under key, as ConnectHandler reads it.
     */
    public void save(String key, String token, String status) {
        JSONObject value = new JSONObject();
        try {
            value.put("token", token);
            value.put("status", status);
        } catch (JSONException e) {
            // A failed put is only printed; the key is still written with whatever fields were
            // set.
            e.printStackTrace();
        }
        putString(key, value.toString());
    }

    /**
     * Appends an unregistration to the "push_unregister" list; key (package.projectId.userId) is
     * its user_name, by which PushUnregisterHandler removes it once the server confirms.
     */
    public void saveUnregistration(String key, String token, String userId, int projectId) {
        // The read-append-write of the list runs under the class lock, so two concurrent calls of
        // this method cannot each read the old list and lose one entry.
        synchronized (PreferenceStore.class) {
            try {
                String stored = getString("push_unregister");
                // An absent value starts an empty list; for example, with one stored entry, the
                // list written back has two.
                JSONArray list = stored != null ? new JSONArray(stored) : new JSONArray();
                JSONObject item = new JSONObject();
                item.put("user_name", key);
                item.put("token", token);
                item.put("user_id", userId);
                item.put("project_id", projectId);
                list.put(item);
                putString("push_unregister", list.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The stored value, or null when there is none. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk later.
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
