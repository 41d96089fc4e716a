/*
 * Drives the plug-in under Robolectric the way a game would. GameActivity forwards its lifecycle,
 * one dynamic proxy implements every callback and queues each call as text, and SdkServer answers
 * the plug-in's HTTP requests at the address that both sides read from tsdk.properties. Each test
 * swaps in a fresh singleton and starts the server. It then waits for callbacks with next(), which
 * also runs main-thread work such as dialog clicks. The channel's own calls are read back from the
 * log tag MidLog.
 */
package com.ta2.sdk;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.ta2.server.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TPluginChannelTest {

    /** The game's activity: it hands its lifecycle to the plug-in. */
    public static class GameActivity extends Activity {
        /**
         * The activity is built in start(), after setUp has replaced the singleton, so this is the
         * instance the test drives.
         */
        private final TPluginChannel channel = TPluginChannel.getInstance();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity reaches the plug-in before anything else, so getActivity is set before
            // any later call.
            channel.onCreate(this, savedInstanceState);
        }

        @Override
        protected void onStart() {
            super.onStart();
            channel.onStart();
        }

        @Override
        protected void onResume() {
            super.onResume();
            channel.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
            channel.onPause();
        }

        @Override
        protected void onStop() {
            super.onStop();
            channel.onStop();
        }

        @Override
        protected void onRestart() {
            super.onRestart();
            channel.onRestart();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            channel.onDestroy();
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            channel.onNewIntent(intent);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            channel.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // answerPermissions reaches this method through the activity's result dispatch, which
            // is how the plug-in sees grants and refusals.
            channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Joins every callback type so that one proxy can be passed as each of them.
     */
    interface Callbacks extends TInf.ISDKInitCallback, TInf.ISDKUserListener, TInf.ISDKLoginCallback,
            TInf.ISDKLogoutCallback, TInf.ISDKUPayCallback, TInf.ISDKExitCallback {
    }

    /**
     * The test that refuses permissions picks them by index: [1] is the one refused, and [0] and
     * [2] are granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};
    /**
     * 600 fen: the main test expects price=6.0 in the channel's pay log.
     */
    private static final String ORDER = "{\"productId\":\"gem60\",\"productName\":\"60 gems\",\"money\":600}";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Callbacks are added from worker threads and from the main thread. The blocking queue lets
     * next() wait for either.
     */
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
    /** The game's callbacks: each is printed and queued as its name and arguments. */
    private final Callbacks sdk = (Callbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{Callbacks.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // For example, onLoginFailed(1, "") becomes "onLoginFailed 1 " with a trailing
                    // space, and the assertions match that exactly. A call with no arguments, such
                    // as onLogout, has null args and becomes just its name.
                    StringBuilder callback = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        callback.append(' ').append(arg);
                    }
                    System.out.println("game got " + callback);
                    callbacks.add(callback.toString());
                    return null;
                }
            });
    private TPluginChannel channel;
    private HttpServer server;
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        // The plug-in is one static instance: each test puts a new one in its place.
        Constructor<TPluginChannel> constructor = TPluginChannel.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // set with a null target works only on a static field, so this depends on TPluginChannel
        // holding a static field named pluginChannel.
        Field instance = TPluginChannel.class.getDeclaredField("pluginChannel");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        channel = TPluginChannel.getInstance();
        // tearDown stops the server with no delay, so the next test can bind the same address.
        server = SdkServer.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The next callback, running the UI thread's work while it waits. */
    private String next() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 seconds, before returning null. Each round first runs
        // pending main-thread work, which may be what produces the callback.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String callback = callbacks.poll(50, TimeUnit.MILLISECONDS);
            if (callback != null) {
                return callback;
            }
        }
        return null;
    }

    /**
     * With granted true, every permission is granted before the activity exists and init must
     * report onInitSuccess at once. With false, they stay ungranted and the test answers the
     * plug-in's request itself.
     */
    private void start(boolean granted) throws Exception {
        if (granted) {
            shadowOf(application).grantPermissions(PERMISSIONS);
        }
        // setup() takes the activity through create, start and resume, which GameActivity forwards
        // to the plug-in.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        if (granted) {
            channel.init(sdk, sdk);
            assertEquals("onInitSuccess", next());
        }
    }

    /** Answers the last permission request as the system does. */
    private void answerPermissions(int... grantResults) {
        // Reuses the last request's code and names with the given results (0 granted, -1 denied),
        // dispatched as the system's permission result.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults));
    }

    /** Types the account, if any, in the channel's dialog and presses the button. */
    private String answerDialog(String account, int button) throws Exception {
        // The latest dialog is the one the channel just showed. Its view is cast to EditText, so
        // pass an account only for the login dialog and null for exit.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (account != null) {
            ((EditText) shadowOf(dialog).getView()).setText(account);
        }
        // The click only queues the channel's answer; next() then waits for the callback it leads
        // to.
        dialog.getButton(button).performClick();
        return next();
    }

    private String login(String account, int button) throws Exception {
        channel.login(sdk);
        return answerDialog(account, button);
    }

    /**
     * One message per line, in logging order, so regexes can check the sequence of channel calls.
     */
    private String channelLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MidLog")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    /** The example: the game, granted its permissions, goes through every job. */
    @Test
    public void theGameGoesThroughEveryJob() throws Exception {
        ShadowLog.stream = System.out;
        start(true);
        // Expects a userId starting with u, any token, the typed account as channelUserId, and
        // "player1:" plus digits as channelToken.
        assertTrue(login("player1", BUTTON_POSITIVE).matches(
                "onLoginSuccess u\\w+ \\S+ player1 player1:\\d+"));
        channel.submitData(1, "{\"roleId\":7,\"roleName\":\"Hero\",\"serverId\":\"s1\"}");
        channel.pay(ORDER, sdk);
        assertEquals("onPayFailed 1 ", next());
        // (?s) lets .* cross lines. \1 requires extraInfo to equal orderId, price 6.0 comes from
        // ORDER's 600 fen, and roleId=7 comes from the role submitted above.
        assertTrue(channelLog().matches("(?s).*\nevent 0 userId=player1 roleId=7 roleName=Hero .*\npay productId=gem60"
                + " productName=60 gems buyCount=1 orderId=(\\S+) price=6.0 extraInfo=\\1 curTime=\\d+ userId=player1 roleId=7 .*"));
        channel.logout(sdk);
        assertEquals("onLogout", next());
        channel.exit(sdk);
        assertEquals("onChannelConfirmExit", answerDialog(null, BUTTON_POSITIVE));
        controller.pause().stop().destroy();
        // Pause, stop and destroy must be the channel's last three calls, in that order.
        assertTrue(channelLog().endsWith("\nonPause\nonStop\nonDestroy\n"));
        assertEquals("20190710 20190710 false",
                channel.getPluginVersion() + " " + channel.getSDKVersion() + " " + channel.supportSwitchAccountInf());
    }

    @Test
    public void grantedPermissionsStartTheChannelAndInitIsReportedOnceAfterInit() throws Exception {
        start(false);
        channel.init(sdk, sdk);
        assertEquals("", channelLog()); // onStart and onResume had no channel to reach
        channel.exit(sdk);
        shadowOf(application).grantPermissions(PERMISSIONS);
        // The results are answered only after the grant, and onInitSuccess is expected to follow.
        answerPermissions(0, 0, 0);
        assertEquals("onInitSuccess", next());
        channel.init(sdk, sdk);
        // poll does not wait: a second init is expected to have queued nothing.
        assertNull(callbacks.poll());
    }

    @Test
    public void aDenialAsksAgainAndOneReallyDeclinedOpensSettingsShowsTheToastAndFinishes() throws Exception {
        start(false);
        shadowOf(application).grantPermissions(PERMISSIONS[0], PERMISSIONS[2]);
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        // Only the second permission is refused, and its rationale should show, so the plug-in is
        // expected to ask again for that one alone.
        answerPermissions(0, -1, 0);
        assertArrayEquals(new String[]{PERMISSIONS[1]}, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        assertFalse(game.isFinishing());

        // With the rationale no longer shown, the second refusal counts as declined for good.
        packageManager.setShouldShowRequestPermissionRationale(PERMISSIONS[1], false);
        answerPermissions(-1);
        assertTrue(game.isFinishing());
        assertEquals("请授予必要权限，程序即将退出!", ShadowToast.getTextOfLatestToast());
        Intent started; // the settings screen, among the permission requests
        // Skips the permission-request intents. If none is the settings intent, started becomes
        // null and getAction fails the test.
        do {
            started = shadowOf(game).getNextStartedActivity();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction()));
        channel.init(sdk, sdk);
        assertNull(callbacks.poll());
    }

    @Test
    public void loginAndPayFailOnCancelRefusalOrNetworkError() throws Exception {
        start(true);
        // Cancel gives code 1 with an empty message. An empty account sends an empty token, which
        // the server refuses with 101.
        assertEquals("onLoginFailed 1 ", login(null, BUTTON_NEGATIVE));
        assertEquals("onLoginFailed 101 channel token is empty", login("", BUTTON_POSITIVE));
        // No login has succeeded, so the order carries no userId and the server answers 102.
        channel.pay(ORDER, sdk);
        assertEquals("onPayFailed 102 invalid order", next());
        server.stop(0);
        // With the server stopped, the connection fails and the exception's text comes back with
        // -1.
        assertTrue(login("player1", BUTTON_POSITIVE).startsWith("onLoginFailed -1 java.net.ConnectException"));
    }

    @Test
    public void submitDataSendsTheEventOfEachTypeAndExitCanBeCancelled() throws Exception {
        start(true);
        for (int submitType = 0; submitType <= 4; submitType++) {
            channel.submitData(submitType, "{}");
        }
        // The regex keeps only the digit of each "event N" line and drops every other line. Five
        // submits are expected to yield four events, with types 0, 0, 2 and 3 in that order.
        assertEquals("0023", channelLog().replaceAll("(?m)^(event (\\d) .*|.*)\n", "$2"));
        channel.exit(sdk);
        assertEquals("onChannelCancelExit", answerDialog(null, BUTTON_NEGATIVE));
    }
}
