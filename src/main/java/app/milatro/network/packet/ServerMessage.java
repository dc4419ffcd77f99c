/*
 * Wraps one frame as a type number and a JSONObject. An outgoing message starts with empty data
 * and is filled with put. A received one keeps its raw bytes until parse decodes them on first
 * use, and the getters then read data. toBytes turns data back into UTF-8 for
 * ClientConnection.send.
 */
package app.milatro.network.packet;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame of the link: a type (a RoomEventType constant) and a JSON body. A received message
 * keeps its raw body until parse() turns it into data.
 */
public class ServerMessage {
    public final int type;
    public JSONObject data;
    private byte[] body;

    public ServerMessage(int type) {
        this.type = type;
        this.data = new JSONObject();
    }

    public ServerMessage(int type, byte[] body) {
        this.type = type;
        this.body = body;
    }

    /** Parses the raw body once; a body that is not a JSON object leaves an empty data. */
    public synchronized void parse() {
        // data is set once parsed or when built by the first constructor, so later calls return at
        // once and never parse the body twice.
        if (data != null) return;
        try {
            data = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            data = new JSONObject();
        }
        // The raw bytes are dropped once data holds them.
        body = null;
    }

    public void put(String key, Object value) {
        // Calls parse first, so put on a received message adds to its decoded body.
        parse();
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public byte[] toBytes() {
        parse();
        return data.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The getters read data directly and do not parse, so a received message must be parsed first,
     * as StatusReplyHandler does.
     */
    public Object getObject(String key) throws JSONException {
        return data.get(key);
    }

    public int getInt(String key) throws JSONException {
        return data.getInt(key);
    }

    /**
     * Returns defaultValue when the key is missing or cannot be read as an int.
     */
    public int getInt(String key, int defaultValue) {
        return data.optInt(key, defaultValue);
    }

    public long getLong(String key) throws JSONException {
        return data.getLong(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return data.getBoolean(key);
    }

    public String getString(String key) throws JSONException {
        return data.getString(key);
    }

    public String getString(String key, String defaultValue) {
        // A JSON null counts as missing: {"a":null} gives defaultValue, not the text "null".
        return data.has(key) && !data.isNull(key) ? data.optString(key) : defaultValue;
    }
}
