/*
 * Holds what every channel plug-in shares and talks to the SDK server. The game calls onCreate
 * with its activity, init with its callbacks, and pay or exit with theirs; this class only stores
 * them, and a subclass reads them back through the getters to do the channel's work. submitData
 * parses the game's role into the shared user. requestLogin and requestOrder post JSON on a new
 * thread, fill a TUser or TOrder from the answer by reflection, and report through ISDKCallback on
 * that same thread. requestOrder sends the JSON that pay stored, so pay must come first.
 */
package com.ta2.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Scanner;

/**
 * What channel plugins share: the game's activity, callbacks and user, and the SDK server's
 * requests.
 */
public abstract class TPluginChannelBase {

    /**
     * One user serves the whole session: a login answer fills its login fields in place and
     * submitData fills its role fields. Until a login succeeds, userId is null. org.json's put
     * with a null value removes the key, so an order sent then has no userId.
     */
    protected TUser user = new TUser();
    private Activity activity;
    private TInf.ISDKInitCallback initCallback;
    private TInf.ISDKUserListener userListener;
    private TInf.ISDKUPayCallback payCallback;
    private TInf.ISDKExitCallback exitCallback;
    private String payInfo;

    public void init(TInf.ISDKInitCallback initCallback, TInf.ISDKUserListener userListener) {
        this.initCallback = initCallback;
        this.userListener = userListener;
    }

    public void login(TInf.ISDKLoginCallback loginCallback) {
    }

    public void logout(TInf.ISDKLogoutCallback logoutCallback) {
    }

    public void showToolbar() {
    }

    public void hideToolbar() {
    }

    public void pay(String payInfo, TInf.ISDKUPayCallback payCallback) {
        this.payInfo = payInfo;
        this.payCallback = payCallback;
    }

    /** gameRoleInfo: the game's JSON of roleId, roleName, roleLevel, vipLevel, serverId, serverName. */
    public void submitData(int submitType, String gameRoleInfo) {
        // submitType is not read here. Missing keys take the opt defaults, 0 or an empty string,
        // so "{}" clears the whole role. Malformed JSON throws before any field changes, and the
        // IllegalArgumentException reaches the caller.
        try {
            JSONObject role = new JSONObject(gameRoleInfo);
            user.roleId = role.optLong("roleId");
            user.roleName = role.optString("roleName");
            user.roleLevel = role.optInt("roleLevel");
            user.vipLevel = role.optInt("vipLevel");
            user.serverId = role.optString("serverId");
            user.serverName = role.optString("serverName");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void switchAccount() {
    }

    public void exit(TInf.ISDKExitCallback exitCallback) {
        this.exitCallback = exitCallback;
    }

    public abstract boolean supportSwitchAccountInf();

    public abstract String getPluginVersion();

    public abstract String getSDKVersion();

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onRestart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onApplicationCreate(Application application) {
    }

    public void onApplicationAttachBaseContext(Application application, Context base) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public Activity getActivity() {
        return activity;
    }

    public TInf.ISDKInitCallback getInitCallback() {
        return initCallback;
    }

    public TInf.ISDKUserListener getUserListener() {
        return userListener;
    }

    public TInf.ISDKUPayCallback getPayCallback() {
        return payCallback;
    }

    public TInf.ISDKExitCallback getExitCallback() {
        return exitCallback;
    }

    /**
     * Sends an empty body plus openId and token. On code 0, fields of user named in the answer's
     * data are overwritten, and that same user is passed to onSuccess.
     */
    protected void requestLogin(String openId, String token, TInf.ISDKCallback<TUser> callback) {
        post("/login", "{}", user, callback, "openId", openId, "token", token);
    }

    /** payInfo: the game's JSON of productId, productName and money in fen. */
    protected void requestOrder(TInf.ISDKCallback<TOrder> callback) {
        // Each order gets a fresh TOrder. userId comes from the last successful login.
        post("/order", payInfo, new TOrder(), callback, "userId", user.userId);
    }

    /**
     * Posts json, with the pairs of keys and values put in, to the SDK server on a worker thread.
     * On code 0, result's fields take the values of their names in the answer's data.
     */
    private <T> void post(final String path, final String json, final T result,
                          final TInf.ISDKCallback<T> callback, final String... pairs) {
        // Each request runs on a new thread, and both callbacks run on that thread, not on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                int code;
                try {
                    JSONObject body = new JSONObject(json);
                    // pairs alternates key and value, for example ("openId", o, "token", t). A
                    // pair overwrites a key of the same name in json. An odd length throws inside
                    // the try and is reported as -1.
                    for (int i = 0; i < pairs.length; i += 2) {
                        body.put(pairs[i], pairs[i + 1]);
                    }
                    Properties settings = new Properties();
                    // The base address is read from tsdk.properties for every request, and path is
                    // appended to it unchanged. If the resource is missing, Properties.load gets
                    // null, throws, and the request fails with -1.
                    settings.load(TPluginChannelBase.class.getResourceAsStream("/tsdk.properties"));
                    URLConnection connection = new URL(settings.getProperty("server") + path).openConnection();
                    // Enabling output makes an HttpURLConnection send POST instead of GET.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // The \A delimiter makes next() return the whole stream as one token. An empty
                    // answer throws and is reported as -1.
                    answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    code = answer.optInt("code", -1);
                    JSONObject data = code == 0 ? answer.optJSONObject("data") : null;
                    // Keys with no field of their name are skipped, and fields with no key keep
                    // their values. field.set works without setAccessible only because TUser's and
                    // TOrder's fields are package-private in this package. A value of the wrong
                    // type throws and gives -1, and fields already set on user stay changed.
                    for (Field field : result.getClass().getDeclaredFields()) {
                        if (data != null && data.has(field.getName())) {
                            field.set(result, data.get(field.getName()));
                        }
                    }
                } catch (Exception e) {
                    callback.onFailed(-1, e.toString());
                    return;
                }
                if (code == 0) {
                    callback.onSuccess(result);
                } else {
                    // The message is the server's msg, or an empty string if there is none, for
                    // example 102 "invalid order".
                    callback.onFailed(code, answer.optString("msg"));
                }
            }
        }).start();
    }
}
