/*
 * Builds and sends client-to-server messages over the chat connection, and holds helpers for HTTP
 * response bodies, media thumbnails and TLS sockets. Each send method fills a ServerMessage with
 * named fields and hands it to the client's chat manager. If the chat manager is null, the message
 * is dropped without notice. Some senders draw a request id from the shared counter in
 * CallbackRegistry, and others take one from the caller. wrapBody picks a chain of decoding stages
 * from the response headers, and createThumbnail and getImageRatio read image sizes from local
 * files.
 */
package app.net.milatro;

import app.common.CallbackRegistry;
import app.milatro.network.packet.RoomEventType;
import app.milatro.network.packet.ServerMessage;
import app.client.transport.socket.ssl.SocketHostnameVerifier;
import app.client.transport.socket.ssl.SocketTrustManager;
import app.net.async.AppContext;
import app.net.async.Stream;
import app.net.async.StreamStage;
import app.net.async.milatro.filter.ChunkedStage;
import app.net.async.milatro.filter.GzipStage;
import app.net.async.milatro.filter.InflaterStage;
import app.net.async.milatro.filter.LengthLimitedStage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Inflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MilatroRequests {

    /**
     * Sends the AUTHEN message with the session token, a fresh request id and a device
     * description. The screen size is read from the default display of the client's Context.
     */
    public static void sendAuthenticate(final MilatroClient mClient) {
        ServerMessage sm = new ServerMessage(RoomEventType.AUTHEN);

        sm.put("accesstoken", mClient.getSessionId());
        // The counter is shared by every sender that makes its own id, so it is changed only under
        // CallbackRegistry.lock. The pre-increment means a counter holding 41 hands out 42, so two
        // threads never get the same id.
        synchronized (CallbackRegistry.lock) {
            sm.put("requestId", Integer.valueOf(++CallbackRegistry.requestCounter));
        }
        sm.put("sdkVersion", "1.1.8");
        Display display = ((WindowManager) mClient.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();

        // Display.getSize is used above HONEYCOMB_MR1. Older releases fall back to the separate
        // width and height getters. Either way a 1080 by 1920 display gives "1080x1920".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            display.getSize(point);
        } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        String screenSize = point.x + "x" + point.y;
        sm.put("screenSize", screenSize);
        sm.put("platformVersion", Build.VERSION.RELEASE);
        sm.put("deviceName", Build.MODEL);
        sm.put("platform", 2);
        sm.put("deviceId", mClient.getDeviceId());
        sm.put("sessionId", mClient.getClientSessionId());
        if (mClient.getChatManager() != null) {
            mClient.getChatManager().send(sm);
        }
    }

    /**
     * Asks to join a room, with a fresh id from the shared counter.
     */
    public static void sendJoinRoom(final MilatroClient mClient, int roomId, String roomPassword) {
        ServerMessage sm = new ServerMessage(RoomEventType.VIDEO_CONFERENCE_JOIN_ROOM);
        synchronized (CallbackRegistry.lock) {
            sm.put("requestId", Integer.valueOf(++CallbackRegistry.requestCounter));
        }
        sm.put("roomId", roomId);
        // A null or empty password leaves the "roomPassword" key out of the message instead of
        // sending an empty value.
        if (roomPassword != null && roomPassword.length() > 0) {
            sm.put("roomPassword", roomPassword);
        }
        if (mClient.getChatManager() != null) {
            mClient.getChatManager().send(sm);
        }
    }

    /**
     * Each call-control sender takes its id from the shared counter, so callers cannot pick the id
     * these messages carry.
     */
    public static void sendCallStop(final MilatroClient mClient, String callId) {
        ServerMessage sm = new ServerMessage(RoomEventType.CALL_STOP);
        synchronized (CallbackRegistry.lock) {
            sm.put("requestId", Integer.valueOf(++CallbackRegistry.requestCounter));
        }
        sm.put("callId", callId);

        if (mClient.getChatManager() != null) {
            mClient.getChatManager().send(sm);
        }
    }

    public static void sendCallState(final MilatroClient mClient, String callId, int callState) {
        ServerMessage sm = new ServerMessage(RoomEventType.CALL_STATE);
        synchronized (CallbackRegistry.lock) {
            sm.put("requestId", Integer.valueOf(++CallbackRegistry.requestCounter));
        }
        sm.put("callId", callId);
        sm.put("code", callState);

        if (mClient.getChatManager() != null) {
            mClient.getChatManager().send(sm);
        }
    }

    /**
     * The info object is put in as given under "info", with no checks on it.
     */
    public static void sendCallInfo(final MilatroClient mClient, JSONObject info, String callId) {
        ServerMessage sm = new ServerMessage(RoomEventType.CALL_INFO);
        synchronized (CallbackRegistry.lock) {
            sm.put("requestId", Integer.valueOf(++CallbackRegistry.requestCounter));
        }
        sm.put("callId", callId);
        sm.put("info", info);

        if (mClient.getChatManager() != null) {
            mClient.getChatManager().send(sm);
        }
    }

    /**
     * Unlike the call senders, the push-token senders use the caller's requestId, so the caller
     * must keep ids from clashing with those taken from the shared counter.
     */
    public static void sendPushDeviceTokenRegister(final MilatroClient mClient,
                                            String deviceToken, String packageName,
                                            int requestId) {
        ServerMessage sm = new ServerMessage(RoomEventType.PUSH_DEVICE_TOKEN_REGISTER);
        sm.put("requestId", requestId);
        sm.put("deviceType", 2);
        sm.put("production", Boolean.valueOf(true));
        sm.put("voip", Boolean.valueOf(true));
        sm.put("packageName", packageName);
        sm.put("deviceToken", deviceToken);
        if (mClient.getChatManager() != null) {
            mClient.getChatManager().send(sm);
        }
    }

    /**
     * Carries the same token and package fields as registration, plus projectId and userId, but
     * leaves out the production and voip flags.
     */
    public static void sendPushDeviceTokenUnregister(final MilatroClient mClient,
                                            String deviceToken, String packageName,
                                            String userId, int projectId, int requestId) {
        ServerMessage sm = new ServerMessage(RoomEventType.PUSH_DEVICE_TOKEN_UNREGISTER);
        sm.put("requestId", requestId);
        sm.put("deviceType", 2);
        sm.put("packageName", packageName);
        sm.put("deviceToken", deviceToken);
        sm.put("projectId", projectId);
        sm.put("userId", userId);

        if (mClient.getChatManager() != null) {
            mClient.getChatManager().send(sm);
        }
    }

    /**
     * Sends the hold state for a call under a caller-supplied requestId.
     */
    public static void sendHold(final MilatroClient mClient, int requestId, String callId, boolean isHold) {
        ServerMessage sm = new ServerMessage(RoomEventType.HOLD);
        sm.put("requestId", requestId);
        sm.put("callId", callId);
        sm.put("hold", Boolean.valueOf(isHold));
        if (mClient.getChatManager() != null) {
            mClient.getChatManager().send(sm);
        }
    }

    /**
     * Wraps a Message in a CHAT_MESSAGE payload. "content" and "messageType" are always set, and
     * the switch adds one nested object keyed by the type. A type that matches no case, including
     * any not listed, is sent with just those two fields.
     */
    public static void sendChatMessage(final MilatroClient mClient, int requestId, Message m) {
        ServerMessage sm = new ServerMessage(RoomEventType.CHAT_MESSAGE);
        sm.put("requestId", requestId);
        int msgType = m.getType();
        JSONObject jo = new JSONObject();
        try {
            jo.put("content", m.getText());
            jo.put("messageType", msgType);
            switch (msgType) {
                case 3:
                    JSONObject videoContent = new JSONObject();
                    videoContent.put("filePath", m.getFileUrl());
                    videoContent.put("thumbnail", m.getThumbnailUrl());
                    // The ratio here comes from the message's local thumbnail, while case 2 below
                    // reads it from the local file path. Both go through getImageRatio, so an
                    // unreadable file gives 1.
                    videoContent.put("ratio", getImageRatio(m.getThumbnail()));
                    videoContent.put("duration", m.getDuration());
                    jo.put("video", videoContent);
                    break;
                case 9:
                    JSONObject locationContent = new JSONObject();
                    locationContent.put("lat", m.getLatitude());
                    locationContent.put("lon", m.getLongitude());
                    jo.put("location", locationContent);
                    break;
                case 4:
                    JSONObject audioContent = new JSONObject();
                    audioContent.put("filePath", m.getFileUrl());
                    audioContent.put("duration", m.getDuration());
                    jo.put("audio", audioContent);
                    break;
                case 5:
                    JSONObject fileContent = new JSONObject();
                    fileContent.put("filePath", m.getFileUrl());
                    fileContent.put("filename", m.getFileName());
                    fileContent.put("length", m.getFileLength());
                    jo.put("file", fileContent);
                    break;
                case 11:
                    JSONObject stickerContent = new JSONObject();
                    stickerContent.put("category", m.getStickerCategory());
                    stickerContent.put("name", m.getStickerName());
                    jo.put("sticker", stickerContent);
                    break;
                case 2:
                    JSONObject photoContent = new JSONObject();
                    photoContent.put("filePath", m.getFileUrl());
                    photoContent.put("thumbnail", m.getThumbnailUrl());
                    photoContent.put("ratio", getImageRatio(m.getFilePath()));
                    jo.put("photo", photoContent);
                    break;
                case 10:
                    JSONObject contactContent = new JSONObject();
                    contactContent.put("vcard", m.getContact());
                    jo.put("contact", contactContent);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sm.put("message", jo);
        // The type is sent twice: inside the message object and at the top level of the server
        // message.
        sm.put("type", msgType);
        sm.put("convId", m.getConversationId());
        sm.put("localDbId", m.getLocalId());
        if (mClient.getChatManager() != null)
            mClient.getChatManager().send(sm);
    }

    /**
     * Reports a status for one conversation, using the given message's sequence and creation time
     * as the last point reached.
     */
    public static void sendChatMessageReport(final MilatroClient mClient, int requestId, Message m, int status) {
        ServerMessage sm = new ServerMessage(RoomEventType.CHAT_MESSAGE_REPORT);
        sm.put("lastMsgSeq", Long.valueOf(m.getSequence()));
        sm.put("lastMsgTimestamp", Long.valueOf(m.getCreatedAt()));
        sm.put("status", status);
        sm.put("convId", m.getConversationId());
        sm.put("requestId", requestId);
        if (mClient.getChatManager() != null)
            mClient.getChatManager().send(sm);
    }

    /**
     * Asks for conversations whose update times fall between the two bounds, capped at count.
     * Unlike most senders here, requestId comes first in the parameter list.
     */
    public static void sendChatConversationLoad(int requestId, final MilatroClient mClient, long timeGreater, long timeSmaller, int count) {
        ServerMessage sm = new ServerMessage(RoomEventType.CHAT_CONVERSATION_LOAD);
        sm.put("lastUpdateGreater", Long.valueOf(timeGreater));
        sm.put("lastUpdateSmaller", Long.valueOf(timeSmaller));
        sm.put("limit", count);
        sm.put("requestId", requestId);
        if (mClient.getChatManager() != null)
            mClient.getChatManager().send(sm);
    }

    /**
     * Loads up to count messages of one conversation between two sequence numbers. The sort string
     * is passed through unchecked.
     */
    public static void sendChatMessageLoad(int requestId, final MilatroClient mClient, String convId, long sequenceGreater, long sequenceSmaller, int count, String sort) {
        ServerMessage sm = new ServerMessage(RoomEventType.CHAT_MESSAGE_LOAD);
        sm.put("requestId", requestId);
        sm.put("seqGreater", Long.valueOf(sequenceGreater));
        sm.put("seqSmaller", Long.valueOf(sequenceSmaller));
        sm.put("convId", convId);
        sm.put("sort", sort);
        sm.put("limit", count);
        if (mClient.getChatManager() != null)
            mClient.getChatManager().send(sm);
    }

    public static void sendGetConversation(int requestId, final MilatroClient mClient, String convId) {
        ServerMessage sm = new ServerMessage(RoomEventType.GET_CONVERSATION);
        // Although the key is plural, a single conversation id string is sent.
        sm.put("convIds", convId);
        sm.put("requestId", requestId);
        if (mClient.getChatManager() != null)
            mClient.getChatManager().send(sm);
    }

    /**
     * A null argument leaves its key out, so either setting can be sent alone, or neither with
     * only the requestId.
     */
    public static void sendChatBlockUser(final MilatroClient mClient, int requestId, String blockUser, String blockGroupInvite) {
        ServerMessage sm = new ServerMessage(RoomEventType.CHAT_BLOCK_USER);
        sm.put("requestId", requestId);
        if (blockUser != null)
            sm.put("blockUser", blockUser);
        if (blockGroupInvite != null)
            sm.put("block_group_invite", blockGroupInvite);

        if (mClient.getChatManager() != null)
            mClient.getChatManager().send(sm);
    }

    /**
     * Closes each non-null item in turn. A failing close does not stop the rest, and a null array
     * or null elements are skipped.
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ex) {
                    // Ignore IOException on close()
                }
            }
        }
    }

    /**
     * Chooses how to read a response body from its headers and returns the outermost stage. The
     * length is handled first: Content-Length, then chunked, then the no-length cases. A gzip or
     * deflate decoder then wraps whatever stream resulted. Header names are looked up in lower
     * case, so the headers map must hold lower-case keys.
     */
    public static Stream wrapBody(Stream stream, Protocol protocol, HttpResponse response,
                                          boolean attemptsKeepAlive) {
        long length = -1;
        try {
            length = Long.parseLong(response.headers.get("Content-Length".toLowerCase(Locale.US)));
        } catch (Exception ex) {
            // missing or malformed header: the length stays unknown
        }
        // A header value of exactly -1 cannot be told apart from a missing header and falls
        // through to the chunked and keep-alive checks.
        if (-1 != length) {
            if (length < 0) {
                // Any other negative length ends the body with an HttpParseException, posted by
                // FailedResponse.
                final StreamStage non = FailedResponse.fail(stream.getAppContext(), new HttpParseException("not using chunked encoding, and no content-length found."));
                // Each wiring block detaches the stage's old source from it, then makes the stage
                // the data and end receiver of the new source. For a new stage the source is null,
                // so only the second half runs.
                Stream previous = non.source;
                if (previous != null) {
                    previous.setDataCallback(null);
                }
                non.source = stream;
                non.source.setDataCallback(non);
                non.source.setEndCallback(e -> non.report(e));
                return non;
            }
            if (length == 0) {
                // A Content-Length of 0 ends the body at once with a null exception, so the caller
                // sees an empty body and no error.
                final StreamStage non = FailedResponse.fail(stream.getAppContext(), null);
                Stream previous = non.source;
                if (previous != null) {
                    previous.setDataCallback(null);
                }
                non.source = stream;
                non.source.setDataCallback(non);
                non.source.setEndCallback(e -> non.report(e));
                return non;
            }
            // A positive length such as 512 limits reading to 512 bytes through
            // LengthLimitedStage, which becomes the stream the encoding checks wrap.
            final StreamStage lcs = new LengthLimitedStage(length);
            Stream previous = lcs.source;
            if (previous != null) {
                previous.setDataCallback(null);
            }
            lcs.source = stream;
            lcs.source.setDataCallback(lcs);
            lcs.source.setEndCallback(e -> lcs.report(e));
            stream = lcs;
        } else if ("chunked".equalsIgnoreCase(response.headers.get("Transfer-Encoding".toLowerCase(Locale.US)))) {
            final StreamStage lcs = new ChunkedStage();
            Stream previous = lcs.source;
            if (previous != null) {
                previous.setDataCallback(null);
            }
            lcs.source = stream;
            lcs.source.setDataCallback(lcs);
            lcs.source.setEndCallback(e -> lcs.report(e));
            stream = lcs;
        } else {
            // No length and no chunking: on HTTP/1.1, or when keep-alive was tried, the body is
            // treated as empty unless the server said "Connection: close". With close, the raw
            // stream is read until the connection ends.
            if (protocol == Protocol.HTTP_1_1 || attemptsKeepAlive) {
                if (!"close".equalsIgnoreCase(response.headers.get("Connection".toLowerCase(Locale.US)))) {
                    final StreamStage non = FailedResponse.fail(stream.getAppContext(), null);
                    Stream previous = non.source;
                    if (previous != null) {
                        previous.setDataCallback(null);
                    }
                    non.source = stream;
                    non.source.setDataCallback(non);
                    non.source.setEndCallback(e -> non.report(e));
                    return non;
                }
            }
        }
        // Content-Encoding must match "gzip" or "deflate" exactly, including case. Any other value
        // leaves the stream undecoded.
        if ("gzip".equals(response.headers.get("Content-Encoding".toLowerCase(Locale.US)))) {
            final StreamStage gds = new GzipStage();
            Stream previous = gds.source;
            if (previous != null) {
                previous.setDataCallback(null);
            }
            gds.source = stream;
            gds.source.setDataCallback(gds);
            gds.source.setEndCallback(e -> gds.report(e));
            stream = gds;
        } else if ("deflate".equals(response.headers.get("Content-Encoding".toLowerCase(Locale.US)))) {
            // Deflate bodies get a new Inflater each time, so no inflater state is shared between
            // responses.
            final StreamStage gds = new InflaterStage(new Inflater());
            Stream previous = gds.source;
            if (previous != null) {
                previous.setDataCallback(null);
            }
            gds.source = stream;
            gds.source.setDataCallback(gds);
            gds.source.setEndCallback(e -> gds.report(e));
            stream = gds;
        }

        return stream;
    }


    /**
     * Writes a small thumbnail for a video (type 3) or photo (type 2) into a hidden .Thumbnail
     * folder beside the source file. It returns the thumbnail's absolute path, or "" when nothing
     * could be made.
     */
    public static String createThumbnail(String path, int type) {
        if (path == null || path.trim().length() == 0) return "";
        // The timestamp has one-second resolution. Two thumbnails of the same source within one
        // second get the same name, and the second overwrites the first.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "thumbnail_" + timeStamp + "_" + new File(path).getName() + ".jpeg";
        String namePath = "";
        // Scans from the end for the last slash, so "/sdcard/DCIM/a.mp4" gives "/sdcard/DCIM". A
        // path with no slash leaves namePath empty, and the folder becomes "/.Thumbnail".
        for (int i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/') {
                namePath = path.substring(0, i);
                break;
            }
        }
        String thumbnailPath = namePath + "/.Thumbnail";
        File dir = new File(thumbnailPath);
        // mkdir makes only the last folder level, and its result is not checked. A failure shows
        // up later as a failed file write.
        if (!dir.exists())
            dir.mkdir();
        File file = new File(thumbnailPath, imageFileName);
        // 3: video message, 2: photo message
        if (type == 3) {
            // MINI_KIND asks the platform for its mini-sized video frame. A null result, for
            // example an unreadable video, returns "" before any file is opened.
            Bitmap b = ThumbnailUtils.createVideoThumbnail(
                    path,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            if (b == null) return "";
            OutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == 2) {
            float ratio = getImageRatio(path);
            int widthConExtract;
            int heightConExtract;
            // Fits the longer side to 96 pixels and keeps the aspect ratio. A 1920 by 1080 photo
            // gives a ratio of about 1.78, so the size is 96 by 54. A 1080 by 1920 one gives 54 by
            // 96, and a ratio of exactly 1 gives 96 by 96.
            if (ratio > 1) {
                widthConExtract = 96;
                heightConExtract = (int) (96 / ratio);
            } else {
                heightConExtract = 96;
                widthConExtract = (int) (ratio * 96);
            }
            // The full image is decoded before cropping, so memory use grows with the source size.
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(
                    BitmapFactory.decodeFile(path), widthConExtract, heightConExtract);
            if (bitmap == null) return "";
            OutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Existence is checked instead of the compress result. Any other type writes nothing and
        // returns "" unless a file of that name already exists.
        return file.exists() ? file.getAbsolutePath() : "";
    }


    /**
     * Returns width divided by height, read only from the image's bounds without decoding its
     * pixels. For a 400 by 300 image that is 1.333. A missing or undecodable file leaves the
     * height at zero or below, and then 1 is returned.
     */
    public static float getImageRatio(String imagePath) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bitmapOptions);
        int imageHeight = bitmapOptions.outHeight;
        int imageWidth = bitmapOptions.outWidth;
        return imageHeight > 0 ? (float) imageWidth / imageHeight : 1;
    }

    /**
     * Builds a TLS socket factory whose certificate checks come from SocketTrustManager, with no
     * client keys. It also replaces the process-wide default hostname verifier for every
     * HttpsURLConnection, so calling it affects connections made elsewhere.
     */
    public static SSLSocketFactory createTrustedSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        HttpsURLConnection.setDefaultHostnameVerifier(new SocketHostnameVerifier());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new X509TrustManager[]{new SocketTrustManager()}, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * A stage that carries no data and only ends, used by wrapBody for bodies that are empty or
     * that failed.
     */
    static class FailedResponse extends StreamStage {
        public FailedResponse() {
        }

        public static FailedResponse fail(AppContext appContext, final Exception
                ex) {
            final FailedResponse fr = new FailedResponse();
            // The report is posted with zero delay instead of made at once. It therefore runs
            // after wrapBody returns, once the caller has had a chance to attach its end callback
            // to the returned stage.
            appContext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fr.report(ex);
                }

            }, 0L);
            return fr;
        }
    }


}
