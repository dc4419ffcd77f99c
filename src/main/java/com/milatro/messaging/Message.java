/*
 * Carries one message's data as plain mutable fields, each named after its messages-table column
 * in its comment, with no checks or logic beyond storing values. Device-side and server-side
 * values sit side by side: localId and id, localCreatedAt and createdAt, conversationLocalId and
 * conversationId. Code must pick the one it means. Fields that are never set keep Java defaults:
 * null for strings, zero for numbers, and INITIALIZE for state.
 */
package com.milatro.messaging;

/**
 * A chat message as the server reports it and as DatabaseHelper stores it, one row of the
 * messages table per account.
 */
public class Message {

    /**
     * Delivery state of a message. The stored value only grows, from SENDING to READ.
     */
    public enum State {
        /**
         * INITIALIZE is the starting value of every new Message's state field, before any sending
         * state is set.
         */
        INITIALIZE(0),
        SENDING(1),
        SENT(2),
        DELIVERED(3),
        READ(4);

        /**
         * Each constant carries a fixed number instead of using ordinal(), so reordering the
         * constants would not change what the state column holds; READ always stores 4.
         */
        private final int value;

        State(int value) {
            this.value = value;
        }

        /**
         * The value stored in the state column.
         */
        public int getValue() {
            return value;
        }
    }

    /** Row id of the messages table (column id). */
    private int rowId;

    /** Server message id (message_id). */
    private String id;

    /** Id given on this device before the server acknowledges it (local_id). */
    private String localId;

    /** Local id of its conversation (conv_local_id). */
    private String conversationLocalId;

    /** Server id of its conversation (conversation_id). */
    private String conversationId;

    /** User id of the sender (author). */
    private String senderId;

    /** Time it was made on this device (create_at). */
    private long localCreatedAt;

    /** Time the server stored it (server_created_at). */
    private long createdAt;

    /** Time of the last change (update_at). */
    private long updateAt;

    /** Delivery state (state). */
    private State state = State.INITIALIZE;

    /** Message type (type). */
    private int type;

    /** Path of the attached file on this device (file_path). */
    private String filePath;

    /** Path of the thumbnail on this device (thumbnail). */
    private String thumbnail;

    /** Latitude of a location message (latitude). */
    private double latitude;

    /** Longitude of a location message (longitude). */
    private double longitude;

    /** Address of a location message (address). */
    private String address;

    /** Sequence number within the conversation (sequence). */
    private long sequence;

    /** Message kind (message_type). */
    private int msgType;

    /** Text content (text). */
    private String text;

    /** Address of the uploaded file (file_url). */
    private String fileUrl;

    /** Address of the uploaded thumbnail (thumbnail_url). */
    private String thumbnailUrl;

    /** Length of an audio or video message (duration). */
    private int duration;

    /** Width to height ratio of a photo (ratio). */
    private float imageRatio;

    /** Contact card of a contact message (contact). */
    private String contact;

    /** Name of the attached file (file_name). */
    private String fileName;

    /** Size of the attached file (file_length). */
    private long fileLength;

    /** Account this copy belongs to (user_id). */
    private String clientId;

    /** Category of a sticker message (sticker_category). */
    private String stickerCategory;

    /** Name of a sticker message (sticker_name). */
    private String stickerName;

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getConversationLocalId() {
        return conversationLocalId;
    }

    public void setConversationLocalId(String conversationLocalId) {
        this.conversationLocalId = conversationLocalId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * This is the device clock, not the server's, so for the same message it can differ from
     * getCreatedAt; the two are not interchangeable.
     */
    public long getLocalCreatedAt() {
        return localCreatedAt;
    }

    public void setLocalCreatedAt(long localCreatedAt) {
        this.localCreatedAt = localCreatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    /**
     * Never null unless setState(null) was called, since the field starts at INITIALIZE.
     */
    public State getState() {
        return state;
    }

    /**
     * Stores the given state without comparing it to the current one.
     */
    public void setState(State state) {
        this.state = state;
    }

    /**
     * type and msgType are separate int fields in the type and message_type columns; setting one
     * leaves the other unchanged.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * filePath names a copy on this device, while fileUrl names the uploaded one; a message can
     * carry either, both or neither.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * thumbnail and thumbnailUrl follow the same split as the file: a path on this device and an
     * upload address.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Both coordinates are 0.0 when never set, so a message without a location reads as 0, 0.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * 0 when unset, as for messages with no audio or video.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 0 when unset; otherwise width over height, so a 1600 by 1200 photo holds about 1.333.
     */
    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 0 when unset, alongside a null file name.
     */
    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    /**
     * Equal message ids under different client ids are separate stored copies of one message.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Both sticker fields stay null on messages that are not stickers.
     */
    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }
}
