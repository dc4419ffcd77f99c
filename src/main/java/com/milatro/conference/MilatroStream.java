/*
 * Holds a stream's identity, its JSON attributes and the WebRTC objects used to send or receive
 * it. The identity comes from a random UUID or from fromJson. getOptions turns the identity, plus
 * the local SDP once set, into the body of a publish or subscribe request. startPublishing or
 * startSubscribing keeps the peer connection and asks it for an offer, which reaches the given
 * observer. detachView and clearMedia take the view and the media off the stream.
 */
package com.milatro.conference;

import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * A stream of a video room: one the app publishes (local) or one of another participant. A stream
 * made by the app gets a new id; one announced by the room server takes the id, user, creation
 * time and attributes of its JSON description.
 */
public class MilatroStream {

    /**
     * Told when the stream's media can be shown: at once for a published stream, and when the
     * media of a subscribed stream arrives.
     */
    public interface MilatroStreamListener {
        void onStreamMediaAvailable(MilatroStream stream);
    }

    public Context context;
    /**
     * A random UUID gives a locally made stream an id before the server knows it; fromJson
     * overwrites it.
     */
    public String id = UUID.randomUUID().toString();
    public String userId;
    public boolean local;
    public long createdAt;
    /**
     * Starts empty, and fromJson never leaves it null.
     */
    public JSONObject attributes = new JSONObject();
    public MediaStream mediaStream;
    public MilatroStreamListener streamListener;
    public MilatroRoom room;
    /**
     * getOptions sends its SDP text only once this is set through setLocalDescription.
     */
    public SessionDescription localDescription;
    public PeerConnection peerConnection;
    /** The view the app renders the stream's video in, if any; released with the stream. */
    public SurfaceViewRenderer view;

    public MilatroStream(Context context) {
        this.context = context;
    }

    /**
     * Takes id, userId, createdAt and attributes from the room server's description of a stream.
     */
    public void fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when id is missing; nothing has changed at that point,
        // because this is the first assignment.
        id = json.getString("id");
        // When the keys are absent, optString gives "" and optLong gives 0.
        userId = json.optString("userId");
        createdAt = json.optLong("createdAt");
        JSONObject attrs = json.optJSONObject("attributes");
        // A missing attributes value, or one that is not an object, becomes an empty object
        // instead of null.
        attributes = attrs != null ? attrs : new JSONObject();
    }

    /**
     * The options of a publish or subscribe request: the state when given, the stream's
     * description and its local SDP.
     */
    public JSONObject getOptions(String state) {
        JSONObject options = new JSONObject();
        try {
            if (state != null) {
                // A null state leaves the state key out entirely.
                options.put("state", state);
            }
            options.put("id", id);
            // In org.json, putting a null value removes the key, so a null userId is left out of
            // the options.
            options.put("userId", userId);
            options.put("createdAt", createdAt);
            options.put("attributes", attributes);
            // audio and video are always sent as true, whatever the media stream holds.
            options.put("audio", true);
            options.put("video", true);
            if (localDescription != null) {
                options.put("sdp", localDescription.description);
            }
        } catch (JSONException e) {
        }
        // A JSONException is swallowed above, so the object returned holds the keys that were put
        // before it.
        return options;
    }

    /**
     * Starts the sending peer connection: keeps it and asks it for an offer.
     */
    public void startPublishing(PeerConnection peerConnection, SdpObserver observer) {
        this.peerConnection = peerConnection;
        // The offer's result goes to observer; no receive constraints are set here, unlike
        // startSubscribing.
        peerConnection.createOffer(observer, new MediaConstraints());
    }

    /**
     * Starts the receiving peer connection: keeps it and asks it for an offer to receive audio and
     * video.
     */
    public void startSubscribing(PeerConnection peerConnection, SdpObserver observer) {
        this.peerConnection = peerConnection;
        MediaConstraints constraints = new MediaConstraints();
        // These mandatory constraints make the offer ask to receive both audio and video.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(observer, constraints);
    }

    /**
     * Stops rendering the stream's video in its view.
     */
    public void detachView() {
        // Only the first video track is detached; nothing happens when the view, the media stream
        // or a video track is missing.
        if (view != null && mediaStream != null && mediaStream.videoTracks.size() > 0) {
            mediaStream.videoTracks.get(0).removeSink(view);
        }
    }

    /**
     * Drops the media stream and the view once they are released.
     */
    public void clearMedia() {
        // Only the references are dropped; the media stream and the view are not disposed here.
        mediaStream = null;
        view = null;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public MilatroStreamListener getStreamListener() {
        return streamListener;
    }

    public void setStreamListener(MilatroStreamListener streamListener) {
        this.streamListener = streamListener;
    }

    public void setRoom(MilatroRoom room) {
        this.room = room;
    }

    public void setLocalDescription(SessionDescription localDescription) {
        this.localDescription = localDescription;
    }

    public SurfaceViewRenderer getView() {
        return view;
    }
}
