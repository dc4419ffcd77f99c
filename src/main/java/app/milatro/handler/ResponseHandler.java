/*
 * Base type for the handlers of received frames: MessageHandler picks one per frame and calls
 * handle with the client of that connection.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;

/**
 * Handles one type of frame from the Milatro server. MessageHandler calls it with the client of
 * the connection the frame arrived on.
 */
public abstract class ResponseHandler {

    public abstract void handle(MilatroClient client, ServerMessage message);
}
