/*
 * Names the type numbers carried in every frame header. ClientConnection writes them with
 * writeShort and reads them back with readShort, so each must fit in a signed 16-bit value. The
 * numbers are grouped in blocks of ten by feature area, which leaves room to add types within a
 * group.
 */
package app.milatro.network.packet;

/**
 * Frame types of the link to the Milatro server. A type that is both a reply and a server push has
 * a second constant for the push (suffix _FROM_SERVER).
 */
public final class RoomEventType {
    /**
     * Each value must be unique, since the receiving side tells frames apart only by this number.
     */
    public static final short AUTHEN = 1;
    /**
     * ReceiveThread sends a PING with an empty JSON body every PING_INTERVAL_MS.
     */
    public static final short PING = 2;

    public static final short CHAT_CREATE_CONVERSATION = 10;
    public static final short CHAT_CONVERSATION_LOAD = 11;
    public static final short GET_CONVERSATION = 12;
    public static final short CHAT_CONVERSATION_FOR_USERS = 13;
    public static final short CHAT_MESSAGE = 14;
    public static final short CHAT_MESSAGE_FROM_SERVER = 15;
    public static final short CHAT_MESSAGE_REPORT = 16;
    public static final short CHAT_MESSAGE_REPORT_FROM_SERVER = 17;
    public static final short CHAT_MESSAGE_LOAD = 18;
    public static final short CHAT_UNREAD_CONVERSATION_COUNT = 19;
    public static final short CHAT_BLOCK_USER = 20;
    public static final short DELETE_MESSAGES = 21;
    public static final short CHAT_ADD_PARTICIPANT = 22;
    public static final short CHAT_UPDATE_CONVERSATION = 23;
    public static final short CHAT_DELETE_CONVERSATION = 24;
    public static final short USER_INFO = 25;

    public static final short CHAT_REQUEST = 30;
    public static final short CHAT_AGENT_RESPONSE = 31;
    public static final short CHAT_REQUEST_STATE = 32;
    public static final short END_CHAT = 33;

    /**
     * StatusReplyHandler handles the replies to CUSTOM_MESSAGE and CHANGE_ATTRIBUTE, as well as
     * END_CHAT.
     */
    public static final short CUSTOM_MESSAGE = 40;
    public static final short CUSTOM_MESSAGE_FROM_SERVER = 41;
    public static final short CHANGE_ATTRIBUTE = 42;
    public static final short PUSH_DEVICE_TOKEN_REGISTER = 43;
    public static final short PUSH_DEVICE_TOKEN_UNREGISTER = 44;

    public static final short CALL_START = 50;
    public static final short CALL_START_FROM_SERVER = 51;
    public static final short CALL_STATE = 52;
    public static final short CALL_STOP = 53;
    public static final short CALL_SDP_CANDIDATE = 54;
    public static final short CALL_INFO = 55;
    public static final short CALL_DTMF = 56;
    public static final short HOLD = 57;
    public static final short TRANSFER_CALL = 58;

    public static final short VIDEO_CONFERENCE_JOIN_ROOM = 70;
    public static final short VIDEO_CONFERENCE_STREAM_ADDED = 71;
    public static final short VIDEO_CONFERENCE_STREAM_REMOVED = 72;

    /**
     * Private, so the class, which only holds constants, is never instantiated.
     */
    private RoomEventType() {
    }
}
