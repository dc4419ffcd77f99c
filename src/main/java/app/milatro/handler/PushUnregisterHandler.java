/*
 * Handles the reply to a push-token unregistration on the client's executor. On success it removes
 * from the stored push_unregister list the entries for the current package, project and user. It
 * writes the rest back, or deletes the key when nothing is left. Codes 1 and 2 get specific error
 * texts. The status listener filed under requestId hears the outcome only when the reply's
 * projectId and userId match the client's current ones, and it stays registered.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.common.PreferenceStore;
import app.milatro.network.packet.ServerMessage;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushUnregisterHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient milatroClient, final ServerMessage message) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int resCode = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    // The text stays empty for nonzero codes other than 1 and 2, and it is used
                    // only for onError.
                    String msg = "";
                    boolean isSuccess = resCode == 0;
                    if (resCode == 0) {
                        msg = "Push token is unregistered successfully.";
                        Context context = milatroClient.getContext();
                        String listPushUnregisterStr = PreferenceStore.getInstance(context).getString("push_unregister");
                        if (listPushUnregisterStr != null) {
                            // a malformed stored list is left as it is; the callback is still notified
                            try {
                                JSONArray unregisterList = new JSONArray(listPushUnregisterStr);
                                JSONArray remaining = new JSONArray();
                                // This is the entry key: for example, package a.b, project 12 and
                                // user u1 give "a.b.12.u1". Only exact matches are removed.
                                String userName = context.getPackageName() + "." + milatroClient.getProjectId() + "." + milatroClient.getUserId();
                                // Walking backwards while appending reverses the kept entries: a
                                // stored [x, y, z] with y matching becomes [z, x].
                                for (int i = unregisterList.length() - 1; i >= 0; i--) {
                                    JSONObject item = unregisterList.getJSONObject(i);
                                    String userNameResult = item.getString("user_name");
                                    if (userNameResult == null || !userNameResult.equals(userName)) {
                                        remaining.put(item);
                                    }
                                }
                                // When no entries remain, the key is deleted rather than set to an
                                // empty array, so a later read gets null and skips the pruning.
                                if (remaining.length() > 0) {
                                    PreferenceStore.getInstance(context).putString("push_unregister", remaining.toString());
                                } else {
                                    PreferenceStore.getInstance(context).remove("push_unregister");
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    } else {
                        if (resCode == 1) {
                            msg = "Fail to unregister push token. Package name is not configured.";
                        } else if (resCode == 2) {
                            msg = "Fail to unregister push token. Device token does not exist.";
                        }
                    }
                    // These are read after the preferences are pruned. A missing projectId or
                    // userId ends in the catch with the list already changed and no callback.
                    int projectId = message.getInt("projectId");
                    String userId = message.getString("userId");
                    // A reply for another project or user reaches no listener.
                    if (projectId == milatroClient.getProjectId() && userId.equals(milatroClient.getUserId())) {
                        StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
                        if (callback != null) {
                            if (isSuccess) {
                                callback.onSuccess();
                            } else {
                                MilatroError error = new MilatroError(resCode, msg);
                                callback.onError(error);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
