/*
 * Maps frame types to handlers once per registry and routes each frame on the calling thread.
 * Request types and their server-push counterparts have separate constants, so a chat message
 * reply goes to SendMessageHandler and a pushed message to ReceiveMessageHandler.
 * StatusReplyHandler is one instance shared by several types whose reply carries only a status.
 * Adding a frame type means one put here; a type with no entry is dropped with no log.
 */
package app.milatro.handler;

import app.milatro.network.ClientConnection;
import app.milatro.network.packet.RoomEventType;
import app.milatro.network.packet.ServerMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The handler registry of a connection: maps each incoming frame type to its ResponseHandler and
 * calls it with the client of the connection's handle. A type that is both a reply and a server
 * push has one handler per constant. Frames of a type without a handler (PING answers among them)
 * are dropped.
 */
public class MessageHandler {
    /**
     * Filled only in the constructor and only read afterwards.
     */
    public final Map<Integer, ResponseHandler> handlers = new HashMap<>();

    public MessageHandler() {
        // Each constant is cast to int, so every key is boxed as Integer, the type the lookup in
        // dispatch needs to match.
        handlers.put((int) RoomEventType.AUTHEN, new ConnectHandler());

        handlers.put((int) RoomEventType.CHAT_CREATE_CONVERSATION, new CreateConversationHandler());
        handlers.put((int) RoomEventType.CHAT_CONVERSATION_LOAD, new ConversationListHandler());
        handlers.put((int) RoomEventType.GET_CONVERSATION, new GetConversationInfoHandler());
        handlers.put((int) RoomEventType.CHAT_CONVERSATION_FOR_USERS, new GetConversationsHandler());
        // Reply to this client's send request.
        handlers.put((int) RoomEventType.CHAT_MESSAGE, new SendMessageHandler());
        // A message pushed by the server, a separate type with its own handler.
        handlers.put((int) RoomEventType.CHAT_MESSAGE_FROM_SERVER, new ReceiveMessageHandler());
        handlers.put((int) RoomEventType.CHAT_MESSAGE_REPORT, new MessageReportHandler());
        handlers.put((int) RoomEventType.CHAT_MESSAGE_REPORT_FROM_SERVER, new MessageStatusHandler());
        handlers.put((int) RoomEventType.CHAT_MESSAGE_LOAD, new GetMessagesHandler());
        handlers.put((int) RoomEventType.CHAT_UNREAD_CONVERSATION_COUNT, new UnreadConversationCountHandler());
        handlers.put((int) RoomEventType.CHAT_BLOCK_USER, new BlockUserHandler());
        handlers.put((int) RoomEventType.DELETE_MESSAGES, new DeleteMessagesHandler());
        handlers.put((int) RoomEventType.CHAT_ADD_PARTICIPANT, new AddParticipantsHandler());
        handlers.put((int) RoomEventType.CHAT_UPDATE_CONVERSATION, new UpdateConversationHandler());
        handlers.put((int) RoomEventType.CHAT_DELETE_CONVERSATION, new DeleteConversationHandler());
        handlers.put((int) RoomEventType.USER_INFO, new UserInfoHandler());

        handlers.put((int) RoomEventType.CHAT_REQUEST, new ChatRequestHandler());
        handlers.put((int) RoomEventType.CHAT_AGENT_RESPONSE, new ChatRequestAnswerHandler());
        handlers.put((int) RoomEventType.CHAT_REQUEST_STATE, new ChatRequestStateHandler());
        // END_CHAT, CUSTOM_MESSAGE and CHANGE_ATTRIBUTE each get their own StatusReplyHandler
        // instance.
        handlers.put((int) RoomEventType.END_CHAT, new StatusReplyHandler());

        handlers.put((int) RoomEventType.CUSTOM_MESSAGE, new StatusReplyHandler());
        handlers.put((int) RoomEventType.CUSTOM_MESSAGE_FROM_SERVER, new CustomMessageHandler());
        handlers.put((int) RoomEventType.CHANGE_ATTRIBUTE, new StatusReplyHandler());
        handlers.put((int) RoomEventType.PUSH_DEVICE_TOKEN_REGISTER, new PushRegisterHandler());
        handlers.put((int) RoomEventType.PUSH_DEVICE_TOKEN_UNREGISTER, new PushUnregisterHandler());

        // The four CALL_ handlers share the by-callId call map; only CALL_START looks up by
        // request id.
        handlers.put((int) RoomEventType.CALL_START, new CallStartHandler());
        handlers.put((int) RoomEventType.CALL_START_FROM_SERVER, new IncomingCallHandler());
        handlers.put((int) RoomEventType.CALL_STATE, new CallStateHandler());
        handlers.put((int) RoomEventType.CALL_STOP, new CallStopHandler());
        handlers.put((int) RoomEventType.CALL_SDP_CANDIDATE, new CallSignalingHandler());
        handlers.put((int) RoomEventType.CALL_INFO, new CallInfoHandler());
        handlers.put((int) RoomEventType.CALL_DTMF, new SendDtmfHandler());
        handlers.put((int) RoomEventType.HOLD, new HoldCallHandler());
        handlers.put((int) RoomEventType.TRANSFER_CALL, new CallTransferHandler());

        handlers.put((int) RoomEventType.VIDEO_CONFERENCE_JOIN_ROOM, new JoinRoomHandler());
    }

    /**
     * Runs on the connection's reader thread; handlers that need the client's executor post to it
     * themselves.
     */
    public void dispatch(ServerMessage message, ClientConnection connection) {
        // An unknown type gives null, and the frame is dropped.
        ResponseHandler handler = handlers.get(message.type);
        if (handler != null) {
            // Every handler gets the client that owns this connection's handle.
            handler.handle(connection.connectionHandle.client, message);
        }
    }
}
