/*
 * Keeps the local SQLite store for a messaging client, with tables for conversations, messages,
 * participants, users and chat requests. The single DatabaseHelper instance opens the file when it
 * is built, creates or migrates the schema, and then serves reads and writes on its two stored
 * database handles. Conversations, messages and chat requests are keyed per local account by a
 * user_id column, while participants and users carry no owner column and are shared across
 * accounts. Read methods that join participants with users rebuild one object from several joined
 * rows and then sort the list in Java. Cursor columns are read by position, so they depend on the
 * column order set in onCreate and extended in onUpgrade.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One class holds the schema, its migrations and every query the messaging model uses, so a column
 * change has to be made in onCreate, in onUpgrade and in each position-based cursor read together.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Both handles are opened once in the constructor and reused by every method, which means no
     * query opens or closes the database itself.
     */
    public SQLiteDatabase writableDb, readableDb;
    /**
     * Shared instance handed out by getInstance; it is assigned only inside the lock.
     */
    public static DatabaseHelper instance;
    /**
     * Monitor that serialises the null check and construction in getInstance, so two threads
     * cannot both build a helper and open the file twice.
     */
    public static Object lock = new Object();

    /**
     * Returns the shared helper and builds it on the first call; later calls ignore the context
     * they are given.
     */
    public static DatabaseHelper getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new DatabaseHelper(context);
            }
            return instance;
        }
    }

    /**
     * Constructing the helper opens the database right away instead of on first use, so any schema
     * creation or migration runs at this point.
     */
    public DatabaseHelper(Context context) {
        // The file name is the package name with "com.milatro.db" appended and no separator, e.g.
        // "com.examplecom.milatro.db". Version 4 must match the last step in onUpgrade.
        super(context, context.getPackageName() + "com.milatro.db", null, 4);
        // The first open calls onCreate for a new file or onUpgrade for an older version, and both
        // finish before the constructor returns.
        writableDb = getWritableDatabase();
        readableDb = getReadableDatabase();
    }

    /**
     * SQLiteOpenHelper runs this only when the file has no schema yet, and it must produce every
     * column that the version-4 migrations would add, in the same order.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // message - conversation - participant - user
        String CREATE_CONVERSATION_TABLE = "CREATE TABLE IF NOT EXISTS conversations (id INTEGER PRIMARY KEY," +
                "local_id TEXT," +
                "conversation_id TEXT," +
                "name TEXT," +
                "is_group INTEGER DEFAULT 0," +
                "is_distinct INTEGER DEFAULT 0," +
                "user_id TEXT," +
                "last_update_time INTEGER," +
                "last_message_text TEXT," +
                "last_sender_id TEXT," +
                "last_message_type INTEGER," +
                "total_unread INTEGER," +
                "creator TEXT," +
                "last_time_new_message INTEGER," +
                "last_message_state INTEGER," +
                "type INTEGER," +
                "state INTEGER," +
                "last_sequence INTEGER," +
                "last_message_id TEXT, UNIQUE(conversation_id,user_id))";

        String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY," +
                "message_id TEXT," +
                "local_id TEXT," +
                "conv_local_id TEXT," +
                "conversation_id TEXT," +
                "author TEXT," +
                "create_at INTEGER," +
                "server_created_at INTEGER," +
                "update_at INTEGER," +
                "state INTEGER," +
                "type INTEGER," +
                "file_path TEXT," +
                "thumbnail TEXT," +
                "latitude REAL," +
                "longitude REAL," +
                "address TEXT," +
                "sequence INTEGER," +
                "message_type INTEGER," +
                "text TEXT," +
                "file_url TEXT," +
                "thumbnail_url TEXT," +
                "duration INTEGER," +
                "ratio REAL," +
                "contact TEXT," +
                "file_name TEXT," +
                "file_length INTEGER," +
                "user_id TEXT," +
                "sticker_category TEXT," +
                "sticker_name TEXT, UNIQUE(message_id,user_id))";

        String CREATE_PARTICIPANT_TABLE = "CREATE TABLE IF NOT EXISTS participants (id INTEGER PRIMARY KEY," +
                "conversation_id TEXT," +
                "user_id TEXT," +
                "last_msg_received_seq INTEGER," +
                "last_msg_seen_seq INTEGER )";

        String CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY," +
                "user_id TEXT UNIQUE," +
                "full_name TEXT," +
                "avatar TEXT)";

        String CREATE_REQUEST_TABLE = "CREATE TABLE IF NOT EXISTS chatRequest(id INTEGER PRIMARY KEY," +
                "conversation_id TEXT," +
                "state INTEGER," +
                "name TEXT," +
                "created_at INTEGER," +
                "updated_at INTEGER," +
                "user_id TEXT," +
                "customer_Id TEXT, UNIQUE(conversation_id,user_id))";

        // Tables use IF NOT EXISTS, so running them on a file that already holds these tables is
        // harmless.
        db.execSQL(CREATE_CONVERSATION_TABLE);
        db.execSQL(CREATE_MESSAGE_TABLE);
        db.execSQL(CREATE_PARTICIPANT_TABLE);
        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_REQUEST_TABLE);

        // The index statements have no IF NOT EXISTS, so they depend on onCreate running only once
        // for each database file.
        String create_conv_index = "CREATE INDEX conv_id_index ON conversations(conversation_id)";
        String create_author_index = "CREATE INDEX author_index ON messages(author)";
        String create_par_index = "CREATE INDEX par_conv_id_index ON participants(conversation_id)";
        String create_request_index = "CREATE INDEX request_index ON chatRequest(conversation_id)";

        db.execSQL(create_conv_index);
        db.execSQL(create_author_index);
        db.execSQL(create_par_index);
        db.execSQL(create_request_index);
    }

    /**
     * Each block brings the schema up one version, and the conditions let a single call run
     * several blocks in order; for example, oldVersion 2 and newVersion 4 skips the first block
     * and runs the 2→3 and 3→4 blocks.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This step runs only when the stored version is exactly 1, whereas the later steps test
        // with <=.
        if (oldVersion == 1 && newVersion >= 2) {
            //Upgrade version 1 -> 2
            String add_last_seq_to_conversation = "ALTER TABLE %s ADD COLUMN %s INTEGER";
            db.execSQL(String.format(add_last_seq_to_conversation, "conversations", "last_sequence"));
        }

        // ALTER TABLE ADD COLUMN appends at the end of the table, which matches onCreate, where
        // the two sticker columns are the last columns of messages; getMessage reads them at
        // positions 27 and 28.
        if (oldVersion <= 2 && newVersion > 2) {
            //Upgrade version 2 -> 3
            String add_sticker_category_to_message = "ALTER TABLE %s ADD COLUMN %s TEXT";
            db.execSQL(String.format(add_sticker_category_to_message, "messages", "sticker_category"));

            String add_sticker_name_to_message = "ALTER TABLE %s ADD COLUMN %s TEXT";
            db.execSQL(String.format(add_sticker_name_to_message, "messages", "sticker_name"));
        }

        // last_message_id is appended after last_sequence, so an upgraded conversations table ends
        // with the same two columns, at positions 17 and 18, as a newly created one.
        if (oldVersion <= 3 && newVersion > 3) {
            //Upgrade version 3 -> 4
            String add_last_msg_id_to_conversation = "ALTER TABLE %s ADD COLUMN %s TEXT";
            db.execSQL(String.format(add_last_msg_id_to_conversation, "conversations", "last_message_id"));
        }
    }

    /* CONVERSATION */
    public long insertConversation(Conversation conversation) {
        // Builds a full row from the conversation. Booleans are stored as 0 or 1, and
        // last_time_new_message and last_message_state are not set here.
        ContentValues values = new ContentValues();
        values.put("local_id", conversation.getLocalId());
        values.put("conversation_id", conversation.getId());
        values.put("name", conversation.getName());
        if (conversation.isGroup()) {
            values.put("is_group", 1);
        } else {
            values.put("is_group", 0);
        }
        if (conversation.isDistinct()) {
            values.put("is_distinct", 1);
        } else {
            values.put("is_distinct", 0);
        }
        values.put("user_id", conversation.getClientId());
        values.put("last_update_time", conversation.getUpdateAt());
        values.put("last_message_text", conversation.getText());
        values.put("last_sender_id", conversation.getLastMsgSender());
        values.put("last_message_type", conversation.getLastMsgType());
        values.put("total_unread", conversation.getTotalUnread());
        values.put("creator", conversation.getCreator());
        values.put("type", conversation.getType());
        values.put("state", conversation.getState());
        values.put("last_sequence", conversation.getLastSeq());
        values.put("last_message_id", conversation.getLastMsgId());

        // conversation_id and user_id are UNIQUE together, so inserting a conversation that this
        // account already has fails, and insert returns -1 instead of a row id.
        long id = writableDb.insert("conversations", null, values);

        return id;
    }

    /**
     * Matches the row by the value from getRowId(), which getConversation fills from the id column. It
     * returns the number of rows changed, 0 when that id is not stored.
     */
    public long updateConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        String local_id = conversation.getLocalId();
        // local_id is written only when it is non-empty, so an update that carries no local id
        // leaves the stored one unchanged.
        if (local_id != null && local_id.length() > 0)
            values.put("local_id", conversation.getLocalId());
        values.put("conversation_id", conversation.getId());
        values.put("name", conversation.getName());
        if (conversation.isGroup()) {
            values.put("is_group", 1);
        } else {
            values.put("is_group", 0);
        }
        if (conversation.isDistinct()) {
            values.put("is_distinct", 1);
        } else {
            values.put("is_distinct", 0);
        }
        values.put("user_id", conversation.getClientId());
        values.put("last_update_time", conversation.getUpdateAt());
        values.put("last_message_text", conversation.getText());
        values.put("last_sender_id", conversation.getLastMsgSender());
        values.put("last_message_type", conversation.getLastMsgType());
        values.put("total_unread", conversation.getTotalUnread());
        String creator = conversation.getCreator();
        // creator follows the same rule as local_id: an empty or null value keeps whatever is
        // already stored.
        if (creator != null && creator.length() > 0)
            values.put("creator", creator);
        // Unlike insertConversation, this writes last_time_new_message, so that column only gets a
        // value once a conversation has been updated.
        values.put("last_time_new_message", conversation.getLastTimeNewMsg());
        values.put("state", conversation.getState());
        values.put("type", conversation.getType());
        values.put("last_sequence", conversation.getLastSeq());
        values.put("last_message_id", conversation.getLastMsgId());

        // The key is the SQLite row id, not conversation_id, so a Conversation that was never read
        // back from the store has no meaningful row id to match.
        String where = "id = ? ";
        String[] whereArgs = new String[]{String.valueOf(conversation.getRowId())};
        long res = writableDb.update("conversations", values, where, whereArgs);
        return res;
    }

    /**
     * Changes only the five last-message columns, found by the conversation_id and account pair,
     * and returns the number of rows changed; name, unread count, state and sequence stay as they
     * are.
     */
    public long updateConversationSummary(Conversation conversation, String userId) {
        ContentValues values = new ContentValues();
        values.put("last_update_time", conversation.getUpdateAt());
        values.put("last_message_text", conversation.getText());
        values.put("last_sender_id", conversation.getLastMsgSender());
        values.put("last_message_type", conversation.getLastMsgType());
        values.put("last_time_new_message", conversation.getLastTimeNewMsg());

        // This pair is the table's UNIQUE key, so at most one row is changed.
        String where = "conversation_id = ? AND user_id = ?";
        String[] whereArgs = new String[]{String.valueOf(conversation.getId()), userId};
        long res = writableDb.update("conversations", values, where, whereArgs);
        return res;
    }

    /**
     * Returns the account's conversation with its participants filled in, or null when there is no
     * row for this conversation_id and userId.
     */
    public Conversation getConversation(String conversation_id, String userId) {
        Conversation conv = null;
        // The left join produces one row per participant. The conversation's 19 columns are at
        // positions 0–18, followed by members.conversation_id (19), participants.user_id (20),
        // users.id (21), users.user_id (22), full_name (23) and avatar (24).
        String sql = "SELECT conversations.*,members.* FROM conversations" +
                " LEFT JOIN (SELECT participants.conversation_id,participants.user_id,users.* FROM participants" +
                " LEFT JOIN users ON participants.user_id = users.user_id) AS members" +
                " ON conversations.conversation_id = members.conversation_id " +
                " WHERE conversations.conversation_id = ? AND conversations.user_id = ? ORDER BY members.user_id ASC";
        String[] selectionArgs = new String[]{conversation_id, userId};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                List<User> userList = new ArrayList<>();
                conv = new Conversation();
                // Conversation fields come from the first joined row only; every other row repeats
                // them and adds nothing but another participant.
                conv.setRowId(c.getInt(0));
                conv.setLocalId(c.getString(1));
                conv.setConvId(c.getString(2));
                conv.setName(c.getString(3));
                boolean isGroup = c.getInt(4) == 1 ? true : false;
                conv.setGroup(isGroup);
                boolean isDistinct = c.getInt(5) == 1 ? true : false;
                conv.setDistinct(isDistinct);
                conv.setUserId(c.getString(6));
                conv.setUpdateAt(c.getLong(7));
                conv.setLastMsg(c.getString(8));
                conv.setLastMsgSender(c.getString(9));
                conv.setLastMsgType(c.getInt(10));
                conv.setUnreadCount(c.getInt(11));
                conv.setCreator(c.getString(12));
                conv.setLastTimeNewMsg(c.getLong(13));
                conv.setLastMsgState(c.getInt(14));
                conv.setType(c.getInt(15));
                conv.setState(c.getInt(16));
                conv.setLastSeq(c.getInt(17));
                conv.setLastMsgId(c.getString(18));
                // When no participant rows exist, the join still yields one row, with a null
                // participant id, and setParticipants is not called here.
                String user_id = c.getString(20);
                if (user_id != null) {
                    User u = new User(user_id);
                    u.setName(c.getString(23));
                    u.setAvatarUrl(c.getString(24));
                    userList.add(u);
                    conv.setParticipants(userList);
                }

                // Each further row adds one participant. Their order follows members.user_id
                // because of the ORDER BY.
                while (c.moveToNext()) {
                    user_id = c.getString(20);
                    if (user_id != null) {
                        User user = new User(user_id);
                        user.setName(c.getString(23));
                        user.setAvatarUrl(c.getString(24));
                        conv.addParticipants(user);
                    }
                }
            }
            if (!c.isClosed())
                c.close();
        }
        return conv;
    }

    /**
     * Loads every conversation stored for the account, each with its participants, sorted by
     * last_update_time with the newest first.
     */
    public List<Conversation> getConversations(String user_id) {
        List<Conversation> conversationList = new ArrayList<>();
        // Sorting by conversation_id puts all joined rows of one conversation next to each other,
        // and the grouping loop below depends on that.
        String sql = "SELECT conversations.*,members.* FROM conversations" +
                " LEFT JOIN (SELECT participants.conversation_id,participants.user_id,users.* FROM participants" +
                " LEFT JOIN users ON participants.user_id = users.user_id) AS members" +
                " ON conversations.conversation_id = members.conversation_id " +
                " WHERE conversations.user_id = ? ORDER BY conversations.conversation_id,members.user_id ASC";
        String[] selectionArgs = new String[]{user_id};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String convID = c.getString(2);
                    String userID = c.getString(20);
                    Conversation conv;
                    // A row whose conversation_id equals the last conversation built so far only
                    // adds a participant; otherwise a new conversation starts. For example, rows
                    // (A,u1), (A,u2), (B,null) give A with two participants and B with an empty
                    // list.
                    if (conversationList.size() > 0 && convID.equals(conversationList.get(conversationList.size() - 1).getId())) {
                        conv = conversationList.get(conversationList.size() - 1);
                        User u = new User(userID);
                        u.setName(c.getString(23));
                        u.setAvatarUrl(c.getString(24));
                        conv.addParticipants(u);
                    } else {
                        conv = new Conversation();
                        conv.setRowId(c.getInt(0));
                        conv.setLocalId(c.getString(1));
                        conv.setConvId(convID);
                        conv.setName(c.getString(3));
                        boolean isGroup = c.getInt(4) == 1 ? true : false;
                        conv.setGroup(isGroup);
                        boolean isDistinct = c.getInt(5) == 1 ? true : false;
                        conv.setDistinct(isDistinct);
                        conv.setUserId(c.getString(6));
                        conv.setUpdateAt(c.getLong(7));
                        conv.setLastMsg(c.getString(8));
                        conv.setLastMsgSender(c.getString(9));
                        conv.setLastMsgType(c.getInt(10));
                        conv.setUnreadCount(c.getInt(11));
                        conv.setCreator(c.getString(12));
                        conv.setLastTimeNewMsg(c.getLong(13));
                        conv.setLastMsgState(c.getInt(14));
                        conv.setType(c.getInt(15));
                        conv.setState(c.getInt(16));
                        conv.setLastSeq(c.getInt(17));
                        conv.setLastMsgId(c.getString(18));

                        List<User> userList = new ArrayList<>();
                        // A conversation without participant rows has one row with a null member.
                        if (userID != null) {
                            User u = new User(userID);
                            u.setName(c.getString(23));
                            u.setAvatarUrl(c.getString(24));
                            userList.add(u);
                        }
                        conv.setParticipants(userList);
                        conversationList.add(conv);
                    }
                } while (c.moveToNext());
            }
            if (!c.isClosed())
                c.close();
        }
        // The SQL order was used only for grouping; this re-sorts in descending order by comparing
        // o2 against o1, so larger update times come first.
        Collections.sort(conversationList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return Long.compare(((Conversation) o2).getUpdateAt(), ((Conversation) o1).getUpdateAt());
            }
        });
        return conversationList;
    }

    /**
     * Deletes only the conversation row for this account; its messages, participants and any chat
     * request stay in their tables.
     */
    public void deleteConversation(String conv_id, String userId) {
        String sql = "DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?";
        String[] selectionArgs = new String[]{conv_id, userId};
        writableDb.execSQL(sql, selectionArgs);
    }

    /**
     * Returns the highest message sequence stored for the conversation and account, or 0 when no
     * message is stored.
     */
    public long getLastSequence(String conv_id, String userId) {
        String SQL = "SELECT sequence FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1";
        String[] selectionArgs = new String[]{conv_id, userId};
        long sequence = 0;
        Cursor cursor = readableDb.rawQuery(SQL, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sequence = cursor.getLong(0);
            }
            if (!cursor.isClosed())
                cursor.close();
        }
        return sequence;
    }

    /* MESSAGE */
    public long insertMessage(Message message) {
        // Copies every message field into a row; the state enum is stored as its integer value,
        // which getMessage maps back to the enum.
        ContentValues values = new ContentValues();
        values.put("message_id", message.getId());
        values.put("local_id", message.getLocalId());
        values.put("conv_local_id", message.getConversationLocalId());
        values.put("conversation_id", message.getConversationId());
        values.put("author", message.getSenderId());
        values.put("create_at", message.getLocalCreatedAt());
        values.put("server_created_at", message.getCreatedAt());
        values.put("update_at", message.getUpdateAt());
        // Stored state integers 1–4 are what the readers map to SENDING, SENT, DELIVERED and READ,
        // and any other stored value reads back as INITIALIZE.
        values.put("state", message.getState().getValue());
        values.put("type", message.getType());
        values.put("thumbnail", message.getThumbnail());
        values.put("latitude", message.getLatitude());
        values.put("longitude", message.getLongitude());
        values.put("address", message.getAddress());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());
        values.put("message_type", message.getMsgType());
        values.put("file_path", message.getFilePath());
        values.put("file_url", message.getFileUrl());
        values.put("thumbnail_url", message.getThumbnailUrl());
        values.put("duration", message.getDuration());
        values.put("ratio", message.getImageRatio());
        values.put("contact", message.getContact());
        values.put("file_path", message.getFilePath());
        values.put("file_name", message.getFileName());
        values.put("file_length", message.getFileLength());
        values.put("user_id", message.getClientId());
        values.put("sticker_category", message.getStickerCategory());
        values.put("sticker_name", message.getStickerName());

        return writableDb.insert("messages", null, values);
    }

    /**
     * Writes the server-assigned fields onto a message found by local_id alone. Because user_id is
     * not in the filter, every row with that local id is updated, whichever account owns it.
     */
    public void updateMessageByLocalId(Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.getId());
        values.put("conversation_id", message.getConversationId());
        values.put("server_created_at", message.getCreatedAt());
        values.put("update_at", message.getUpdateAt());
        values.put("state", message.getState().getValue());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());

        // message_id is written here as well, which attaches the server id to a row that until now
        // was known only by its local id.
        String sql = "local_id = ?";
        String[] whereArgs = new String[]{message.getLocalId()};

        writableDb.update("messages", values, sql, whereArgs);
    }

    /**
     * Updates the server-side fields of a message found by message_id and account, the table's
     * UNIQUE pair, so at most one row changes.
     */
    public void updateMessageById(Message message) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", message.getConversationId());
        values.put("server_created_at", message.getCreatedAt());
        values.put("update_at", message.getUpdateAt());
        values.put("state", message.getState().getValue());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());

        String sql = "message_id = ? AND user_id = ?";
        String[] whereArgs = new String[]{message.getId(), message.getClientId()};

        writableDb.update("messages", values, sql, whereArgs);
    }

    /**
     * Moves every message with the old conversation local id to the new one, across all accounts,
     * because there is no user_id filter.
     */
    public void updateConvLocalId(String local_id, String new_local_id) {
        String sql = "UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ";
        String[] bindArgs = new String[]{new_local_id, local_id};
        writableDb.execSQL(sql, bindArgs);
    }

    /**
     * Writes the local path, thumbnail and remote URL of a message found by message_id and
     * account; every other column is left alone.
     */
    public void updateMessageFiles(Message message) {
        String sql = "UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE message_id = ? AND user_id = ?";
        String[] bindArgs = new String[]{message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getId(), message.getClientId()};
        writableDb.execSQL(sql, bindArgs);
    }

    /**
     * isLocalId chooses which id column the first argument is matched against. The method returns
     * the first matching row, or null when none matches.
     */
    public Message getMessage(String messageIdOrLocalId, String userId, boolean isLocalId) {
        String sql;
        if (isLocalId) {
            sql = "SELECT * FROM messages WHERE local_id = ? AND user_id = ?";
        } else {
            sql = "SELECT * FROM messages WHERE message_id = ? AND user_id = ?";
        }
        String[] selectionArgs = new String[]{messageIdOrLocalId, userId};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        Message message = null;
        if (c != null) {
            if (c.moveToFirst()) {
                message = new Message();
                message.setRowId(c.getInt(0));
                message.setId(c.getString(1));
                message.setLocalId(c.getString(2));
                message.setConversationLocalId(c.getString(3));
                message.setConversationId(c.getString(4));
                message.setSenderId(c.getString(5));
                message.setLocalCreatedAt(c.getLong(6));
                message.setCreatedAt(c.getLong(7));
                message.setUpdateAt(c.getLong(8));
                // The integer-to-enum mapping here is repeated in each message reader, so a new
                // state value has to be added to every copy.
                int stateValue = c.getInt(9);
                Message.State state;
                switch (stateValue) {
                    case 1:
                        state = Message.State.SENDING;
                        break;
                    case 2:
                        state = Message.State.SENT;
                        break;
                    case 3:
                        state = Message.State.DELIVERED;
                        break;
                    case 4:
                        state = Message.State.READ;
                        break;
                    default:
                        state = Message.State.INITIALIZE;
                        break;
                }
                message.setState(state);
                message.setType(c.getInt(10));
                message.setFilePath(c.getString(11));
                message.setThumbnail(c.getString(12));
                message.setLatitude(c.getDouble(13));
                message.setLongitude(c.getDouble(14));
                message.setAddress(c.getString(15));
                message.setSequence(c.getLong(16));
                message.setMsgType(c.getInt(17));
                message.setText(c.getString(18));
                message.setFileUrl(c.getString(19));
                message.setThumbnailUrl(c.getString(20));
                message.setDuration(c.getInt(21));
                message.setImageRatio(c.getFloat(22));
                message.setContact(c.getString(23));
                message.setFileName(c.getString(24));
                message.setFileLength(c.getLong(25));
                message.setClientId(c.getString(26));
                message.setStickerCategory(c.getString(27));
                message.setStickerName(c.getString(28));
            }
            if (!c.isClosed())
                c.close();
        }
        return message;
    }


    /**
     * Returns up to limit messages, the ones with the newest server times, arranged oldest first.
     * An empty list means the conversation has no stored messages for this account.
     */
    public List<Message> getRecentMessages(int limit, String conv_id, String userId) {
        List<Message> recentMessages = new ArrayList<Message>();
        // The order and LIMIT pick which messages are loaded, not how they are shown. A row with
        // server_created_at 0 ranks below every positive time here, so it is included only when
        // fewer than limit rows have a larger time.
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT ?";
        String[] selectionArgs = new String[]{conv_id, userId, String.valueOf(limit)};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Message message = new Message();
                    message.setRowId(c.getInt(0));
                    message.setId(c.getString(1));
                    message.setLocalId(c.getString(2));
                    message.setConversationLocalId(c.getString(3));
                    message.setConversationId(c.getString(4));
                    message.setSenderId(c.getString(5));
                    message.setLocalCreatedAt(c.getLong(6));
                    message.setCreatedAt(c.getLong(7));
                    message.setUpdateAt(c.getLong(8));
                    int stateValue = c.getInt(9);
                    Message.State state;
                    switch (stateValue) {
                        case 1:
                            state = Message.State.SENDING;
                            break;
                        case 2:
                            state = Message.State.SENT;
                            break;
                        case 3:
                            state = Message.State.DELIVERED;
                            break;
                        case 4:
                            state = Message.State.READ;
                            break;
                        default:
                            state = Message.State.INITIALIZE;
                            break;
                    }
                    message.setState(state);
                    message.setType(c.getInt(10));
                    message.setFilePath(c.getString(11));
                    message.setThumbnail(c.getString(12));
                    message.setLatitude(c.getDouble(13));
                    message.setLongitude(c.getDouble(14));
                    message.setAddress(c.getString(15));
                    message.setSequence(c.getLong(16));
                    message.setMsgType(c.getInt(17));
                    message.setText(c.getString(18));
                    message.setFileUrl(c.getString(19));
                    message.setThumbnailUrl(c.getString(20));
                    message.setDuration(c.getInt(21));
                    message.setImageRatio(c.getFloat(22));
                    message.setContact(c.getString(23));
                    message.setFileName(c.getString(24));
                    message.setFileLength(c.getLong(25));
                    message.setClientId(c.getString(26));
                    message.setStickerCategory(c.getString(27));
                    message.setStickerName(c.getString(28));

                    recentMessages.add(message);
                } while (c.moveToNext());
            }
            if (!c.isClosed())
                c.close();
        }
        // Puts messages in display order, oldest first. When the server time is 0, the value
        // stored in create_at (put there from getLocalCreatedAt() by insertMessage) is used instead.
        Collections.sort(recentMessages, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Example: m1 has server time 0 and local time 1000, and m2 has server time 1500,
                // so 1000 is compared with 1500 and m1 comes first.
                Message m1 = (Message) o1;
                Message m2 = (Message) o2;
                long createAt1 = m1.getCreatedAt();
                if (createAt1 == 0) {
                    createAt1 = m1.getLocalCreatedAt();
                }
                long createAt2 = m2.getCreatedAt();
                if (createAt2 == 0) {
                    createAt2 = m2.getLocalCreatedAt();
                }
                return Long.compare(createAt1, createAt2);
            }
        });
        return recentMessages;
    }

    /* Update state received delivered seen */
    public void updateMessageStates(int event, long sequence, String conv_id, String userId, int messageType) {
        // event 1 maps to DELIVERED and event 2 to READ; any other event keeps state at 0.
        int state = 0;
        switch (event) {
            case 1:
                state = Message.State.DELIVERED.getValue();
                break;
            case 2:
                state = Message.State.READ.getValue();
                break;
        }
        // Raises the state of every message of the given type in this conversation and account
        // whose sequence is non-zero and at most the given sequence. The state < ? condition means
        // a message never moves back, so a READ message stays READ when a DELIVERED event arrives
        // for it.
        String sql = "UPDATE messages SET state = ? WHERE " +
                "message_type = ? AND conversation_id = ?  AND user_id = ? AND sequence <= ? AND state < ? AND sequence  <> 0";
        String[] bindArgs = new String[]{String.valueOf(state), String.valueOf(messageType), conv_id, userId, String.valueOf(sequence), String.valueOf(state)};
        writableDb.execSQL(sql, bindArgs);
    }

    /**
     * Returns the message with this exact sequence in the conversation and account, the first one
     * if there are several, or null when none has it.
     */
    public Message getMessageBySequence(String conv_id, String userId, long sequence) {
        Message message = null;
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND sequence = ? ";
        String[] selectionArgs = new String[]{conv_id, userId, String.valueOf(sequence)};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                message = new Message();
                message.setRowId(c.getInt(0));
                message.setId(c.getString(1));
                message.setLocalId(c.getString(2));
                message.setConversationLocalId(c.getString(3));
                message.setConversationId(c.getString(4));
                message.setSenderId(c.getString(5));
                message.setLocalCreatedAt(c.getLong(6));
                message.setCreatedAt(c.getLong(7));
                message.setUpdateAt(c.getLong(8));
                int stateValue = c.getInt(9);
                Message.State state;
                switch (stateValue) {
                    case 1:
                        state = Message.State.SENDING;
                        break;
                    case 2:
                        state = Message.State.SENT;
                        break;
                    case 3:
                        state = Message.State.DELIVERED;
                        break;
                    case 4:
                        state = Message.State.READ;
                        break;
                    default:
                        state = Message.State.INITIALIZE;
                        break;
                }
                message.setState(state);
                message.setType(c.getInt(10));
                message.setFilePath(c.getString(11));
                message.setThumbnail(c.getString(12));
                message.setLatitude(c.getDouble(13));
                message.setLongitude(c.getDouble(14));
                message.setAddress(c.getString(15));
                message.setSequence(c.getLong(16));
                message.setMsgType(c.getInt(17));
                message.setText(c.getString(18));
                message.setFileUrl(c.getString(19));
                message.setThumbnailUrl(c.getString(20));
                message.setDuration(c.getInt(21));
                message.setImageRatio(c.getFloat(22));
                message.setContact(c.getString(23));
                message.setFileName(c.getString(24));
                message.setFileLength(c.getLong(25));
                message.setClientId(c.getString(26));
                message.setStickerCategory(c.getString(27));
                message.setStickerName(c.getString(28));
            }
            if (!c.isClosed())
                c.close();
        }
        return message;
    }

    /**
     * Returns the single message with the largest server_created_at in the conversation and
     * account, or null when none is stored.
     */
    public Message getLatestMessage(String convId, String userId) {
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1";
        String[] selectionArgs = new String[]{convId, userId};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        Message message = null;
        if (c != null) {
            if (c.moveToFirst()) {
                message = new Message();
                message.setRowId(c.getInt(0));
                message.setId(c.getString(1));
                message.setLocalId(c.getString(2));
                message.setConversationLocalId(c.getString(3));
                message.setConversationId(c.getString(4));
                message.setSenderId(c.getString(5));
                message.setLocalCreatedAt(c.getLong(6));
                message.setCreatedAt(c.getLong(7));
                message.setUpdateAt(c.getLong(8));
                int stateValue = c.getInt(9);
                Message.State state;
                switch (stateValue) {
                    case 1:
                        state = Message.State.SENDING;
                        break;
                    case 2:
                        state = Message.State.SENT;
                        break;
                    case 3:
                        state = Message.State.DELIVERED;
                        break;
                    case 4:
                        state = Message.State.READ;
                        break;
                    default:
                        state = Message.State.INITIALIZE;
                        break;
                }
                message.setState(state);
                message.setType(c.getInt(10));
                message.setFilePath(c.getString(11));
                message.setThumbnail(c.getString(12));
                message.setLatitude(c.getDouble(13));
                message.setLongitude(c.getDouble(14));
                message.setAddress(c.getString(15));
                message.setSequence(c.getLong(16));
                message.setMsgType(c.getInt(17));
                message.setText(c.getString(18));
                message.setFileUrl(c.getString(19));
                message.setThumbnailUrl(c.getString(20));
                message.setDuration(c.getInt(21));
                message.setImageRatio(c.getFloat(22));
                message.setContact(c.getString(23));
                message.setFileName(c.getString(24));
                message.setFileLength(c.getLong(25));
                message.setClientId(c.getString(26));
                message.setStickerCategory(c.getString(27));
                message.setStickerName(c.getString(28));
            }
            if (!c.isClosed())
                c.close();
        }
        return message;
    }

    // Count unread messages
    public int countUnreadMessages(String conversationId, String userId, long lastSeq) {
        // Counts messages up to lastSeq whose message_type equals the bound value and whose state
        // is below READ.
        String sql = "SELECT * FROM messages WHERE " +
                "conversation_id = ? AND user_id = ? AND sequence <= ? AND message_type = ? AND state < ?";
        // Every argument is bound as text; the INTEGER affinity of sequence, message_type and
        // state makes SQLite compare them as numbers.
        String[] selectionArgs = new String[]{conversationId, userId, String.valueOf(lastSeq), String.valueOf(1), String.valueOf(Message.State.READ.getValue())};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        if (c != null) {
            // The count comes from how many rows the cursor holds, and SELECT * fetches whole rows
            // to get it. The method returns 0 only when rawQuery gives no cursor.
            int count = c.getCount();
            c.close();
            return count;
        }
        return 0;
    }

    /**
     * Returns the largest server_created_at among the listed message ids in the conversation and
     * account, or 0 when none of them is stored.
     */
    public long getLatestTimeByMessageIds(String conversationId, String userId, String[] messageIds) {
        String sql = "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? AND message_id IN(";
        // Adds one placeholder per id, so three ids give "IN(?,?,?"; the trailing comma is cut off
        // next, and ") ORDER BY ..." closes the list.
        for (int index = 0; index < messageIds.length; index++) {
            sql = sql + "?,";
        }
        // Removes the last character of the SQL string, the comma left by the loop.
        sql = sql.substring(0, sql.length() - 1);
        sql = sql + ") ORDER BY server_created_at DESC";
        List<String> stringList = new ArrayList<>();
        stringList.add(conversationId);
        stringList.add(userId);
        Collections.addAll(stringList, messageIds);
        String[] selectionArgs = stringList.toArray(new String[stringList.size()]);
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        long time = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                time = cursor.getLong(0);
            }
            if (!cursor.isClosed())
                cursor.close();
        }
        return time;
    }

    /* PARTICIPANT */
    public boolean isParticipant(String conv_id, String userId) {
        // A participant row is keyed by conversation and user only, so the answer is the same for
        // every local account.
        String sql = "SELECT * FROM participants WHERE conversation_id = ? AND user_id = ? ";
        String[] selectionArgs = new String[]{conv_id, userId};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }

    /**
     * The participants table has no UNIQUE constraint, so every call adds a new row even when the
     * pair is already stored; isParticipant can check first. It returns the new row id.
     */
    public long insertParticipant(String conv_id, String userId, long lastMsgReceivedSq, long lastMsgSeenSq) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conv_id);
        values.put("user_id", userId);
        values.put("last_msg_received_seq", lastMsgReceivedSq);
        values.put("last_msg_seen_seq", lastMsgSeenSq);

        long id = writableDb.insert("participants", null, values);

        return id;
    }

    /**
     * Inserts all participants from the JSON array in one multi-row INSERT, reading each member's
     * id from the "user" field and starting both sequence columns at 0.
     */
    public void insertParticipants(String conv_id, JSONArray participants) {
        String sql = "INSERT INTO participants(conversation_id,user_id,last_msg_received_seq,last_msg_seen_seq) VALUES";
        // Four bind slots per participant, in placeholder order. For example, two elements produce
        // "(?,?,?,?),(?,?,?,?);" with eight arguments.
        String[] bindArgs = new String[4*participants.length()];
        for (int index = 0; index < participants.length(); index++) {
            sql = sql + "(?,?,?,?)";
            if (index == participants.length() - 1) {
                sql = sql + ";";
            } else {
                sql = sql + ",";
            }
            // If an element has no "user" string, the exception is printed and that element's four
            // slots stay null, while its placeholder group is still in the SQL.
            try {
                String user_id = participants.getJSONObject(index).getString("user");
                bindArgs[4*index] = conv_id;
                bindArgs[4*index + 1] = user_id;
                bindArgs[4*index + 2] = "0";
                bindArgs[4*index + 3] = "0";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        writableDb.execSQL(sql, bindArgs);
    }

    /**
     * Sets both sequence markers on every participant row that matches the conversation and user.
     */
    public void updateParticipantSeqs(String conversationId, String userId, long lastReceivedSeq, long lastSeenSeq){
        String sql = "UPDATE participants SET last_msg_received_seq = ?, last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ";
        String[] whereArgs = new String[]{String.valueOf(lastReceivedSeq), String.valueOf(lastSeenSeq), conversationId, userId};
        writableDb.execSQL(sql, whereArgs);
    }

    /**
     * Changes only the received marker and leaves last_msg_seen_seq as it is.
     */
    public void updateReceivedSeq(String conversationId, String userId, long lastReceivedSeq){
        String sql = "UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ?  AND user_id =? ";
        String[] whereArgs = new String[]{String.valueOf(lastReceivedSeq), conversationId, userId};
        writableDb.execSQL(sql, whereArgs);
    }

    /**
     * Removes the listed users from the conversation in one statement; the first bind argument is
     * the conversation and the user ids follow in order.
     */
    public void deleteParticipants(String conversationId, String[] userIds) {
        String sql = "DELETE FROM participants WHERE conversation_id = ? AND user_id IN (";

        for (int index = 0; index < userIds.length; index++) {
            sql = sql + "?,";
        }
        // Removes the trailing comma that the placeholder loop leaves, as in
        // getLatestTimeByMessageIds.
        sql = sql.substring(0,sql.length()-1);
        sql = sql + ")";

        List<String> stringList = new ArrayList<>();
        stringList.add(conversationId);
        Collections.addAll(stringList, userIds);
        String[] selectionArgs = stringList.toArray(new String[stringList.size()]);
        writableDb.execSQL(sql, selectionArgs);
    }

    /**
     * Deletes the listed messages for this conversation and account; ids that are not stored are
     * ignored by the IN match.
     */
    public void deleteMessages(String conversationId, String userId, String[] messageIds) {
        String sql = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND message_id IN (";

        for (int index = 0; index < messageIds.length; index++) {
            sql = sql + "?,";
        }
        sql = sql.substring(0,sql.length()-1);
        sql = sql + ")";

        List<String> stringList = new ArrayList<>();
        stringList.add(conversationId);
        stringList.add(userId);
        Collections.addAll(stringList, messageIds);
        String[] selectionArgs = stringList.toArray(new String[stringList.size()]);
        writableDb.execSQL(sql, selectionArgs);
    }
    /* USER */
    public long insertUser(User user) {
        // Stores one user's id, name and avatar.
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("full_name", user.getName());
        values.put("avatar", user.getAvatarUrl());

        // user_id is UNIQUE, so inserting a known user fails and returns -1; updateUser is the way
        // to change a user that already exists.
        long id = writableDb.insert("users", null, values);

        return id;
    }

    /**
     * Changes name and avatar for the given user id; if that id is not stored, no row is changed
     * and no row is added.
     */
    public void updateUser(User user) {
        ContentValues values = new ContentValues();
        values.put("full_name", user.getName());
        values.put("avatar", user.getAvatarUrl());

        String sql = "user_id = ?";
        String[] whereArgs = new String[]{user.getUserId()};

        writableDb.update("users", values, sql, whereArgs);
    }

    /**
     * Returns the cached user, or null when the id is not stored.
     */
    public User getUser(String user_id) {
        User user = null;
        String sql = "SELECT * FROM users WHERE user_id = ? ";
        String[] selectionArgs = new String[]{user_id};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                user = new User(user_id);
                // Positions follow the users table: 0 is the row id and 1 is user_id, which is not
                // read because the argument already holds it.
                user.setName(c.getString(2));
                user.setAvatarUrl(c.getString(3));
            }
            c.close();
        }
        return user;
    }
    /* CHAT REQUEST*/
    public List<ChatRequest> getChatRequests(String userId) {
        // Loads the account's chat requests with state 1, each with the users of its conversation,
        // newest updated_at first.
        List<ChatRequest> requestList = new ArrayList<>();
        // The members subquery has no separate participants.user_id, so the chatRequest columns
        // are 0–7, followed by members.conversation_id (8), users.id (9), users.user_id (10),
        // full_name (11) and avatar (12).
        String sql = "SELECT chatRequest.*,members.* FROM chatRequest" +
                " LEFT JOIN (SELECT participants.conversation_id,users.* FROM participants" +
                " LEFT JOIN users ON participants.user_id = users.user_id) AS members" +
                " ON chatRequest.conversation_id = members.conversation_id " +
                " WHERE chatRequest.user_id = ?  AND chatRequest.state = ? ORDER BY chatRequest.conversation_id,members.user_id ASC";
        String[] selectionArgs = new String[]{userId, String.valueOf(1)};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Position 1 is conversation_id and position 10 is the participant's id from
                    // the users table.
                    String convID = c.getString(1);
                    String userID = c.getString(10);
                    ChatRequest request;
                    // Grouping works as in getConversations: the ORDER BY keeps one request's rows
                    // together, and a row that matches the last request built only adds a
                    // participant.
                    if (requestList.size() > 0 && convID.equals(requestList.get(requestList.size() - 1).getConversationId())) {
                        request = requestList.get(requestList.size() - 1);
                        User u = new User(userID);
                        u.setName(c.getString(11));
                        u.setAvatarUrl(c.getString(12));
                        request.addParticipants(u);
                    } else {
                        request = new ChatRequest();
                        request.setId(c.getString(0));
                        request.setConversationId(convID);
                        request.setState(c.getInt(2));
                        request.setName(c.getString(3));
                        request.setCreatedAt(c.getLong(4));
                        request.setUpdatedAt(c.getLong(5));
                        request.setUserId(c.getString(6));
                        request.setCustomerId(c.getString(7));

                        List<User> userList = new ArrayList<>();
                        User u = new User(userID);
                        u.setName(c.getString(11));
                        u.setAvatarUrl(c.getString(12));
                        userList.add(u);
                        request.setParticipants(userList);
                        requestList.add(request);
                    }
                } while (c.moveToNext());
            }
            if (!c.isClosed())
                c.close();
        }
        // Sorts by updated_at in descending order (o2 against o1), after the SQL order has been
        // used only for grouping.
        Collections.sort(requestList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return Long.compare(((ChatRequest) o2).getUpdatedAt(), ((ChatRequest) o1).getUpdatedAt());
            }
        });
        return requestList;
    }

    /**
     * Adds a request row; conversation_id and user_id are UNIQUE together, so a second request for
     * the same pair fails, and insert returns -1.
     */
    public long insertChatRequest(ChatRequest request) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", request.getConversationId());
        values.put("state", request.getState());
        values.put("name", request.getName());
        values.put("created_at", request.getCreatedAt());
        values.put("updated_at", request.getUpdatedAt());
        values.put("user_id", request.getUserId());
        values.put("customer_Id", request.getCustomerId());

        // The returned SQLite row id is the value that getChatRequest puts into setId as a string,
        // and updateChatRequest matches on it.
        long id = writableDb.insert("chatRequest", null, values);
        return id;
    }

    /**
     * Changes state, name and updated_at of a request found by its row id; the conversation,
     * account, creation time and customer id stay as stored.
     */
    public void updateChatRequest(ChatRequest request) {
        ContentValues values = new ContentValues();
        values.put("state", request.getState());
        values.put("name", request.getName());
        values.put("updated_at", request.getUpdatedAt());

        // getId() has to hold the row id read back from the table; the conversation id will not
        // match here.
        String sql = "id = ?";
        String[] whereArgs = new String[]{request.getId()};
        writableDb.update("chatRequest", values, sql, whereArgs);
    }

    /**
     * Reads the request for the conversation and account, then loads the conversation's
     * participants with a second query; it returns null when no request is stored.
     */
    public ChatRequest getChatRequest(String conversationId, String userId) {
        ChatRequest request = null;
        String sql = "SELECT * FROM chatRequest WHERE conversation_id = ? AND user_id = ?";
        String[] selectionArgs = new String[]{conversationId, userId};
        Cursor c = readableDb.rawQuery(sql, selectionArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                request = new ChatRequest();
                request.setId(c.getString(0));
                request.setConversationId(c.getString(1));
                request.setState(c.getInt(2));
                request.setName(c.getString(3));
                request.setCreatedAt(c.getLong(4));
                request.setUpdatedAt(c.getLong(5));
                request.setUserId(c.getString(6));
                request.setCustomerId(c.getString(7));
            }
            if (!c.isClosed())
                c.close();
        }
        // The participant query runs only when a request was found. If it finds no rows,
        // setParticipants is not called.
        if (request != null) {
            sql = "SELECT users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id WHERE conversation_id = ?";
            c = readableDb.rawQuery(sql, new String[]{conversationId});
            if (c != null) {
                if (c.moveToFirst()) {
                    List<User> userList = new ArrayList<>();
                    do {
                        // With users.* as the only selected table, position 1 is users.user_id,
                        // and positions 2 and 3 are name and avatar.
                        User u = new User(c.getString(1));
                        u.setName(c.getString(2));
                        u.setAvatarUrl(c.getString(3));
                        userList.add(u);
                    } while (c.moveToNext());
                    request.setParticipants(userList);
                }
                c.close();
            }
        }
        return request;
    }
}
