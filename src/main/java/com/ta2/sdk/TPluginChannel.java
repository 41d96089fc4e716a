/*
 * Adapts a channel SDK held as IMidSdk to the plugin interface of the base class, through one
 * shared instance. On Android 6.0 and later, onCreate first asks for storage, contacts and
 * phone-state permissions, and creates the SDK object only once none are declined, either right
 * away or from onRequestPermissionsResult. Every SDK result arrives through the one listener set
 * in initSdk, which routes it by operation code to the init, user, pay or exit callbacks kept by
 * the base class. The SDK can report init before init() has stored its callback, so isInited,
 * needNotifyInit and initSuccess carry that outcome between the listener and init().
 */
package com.ta2.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.hy.mid.IMidSdk;
import com.hy.mid.MidListener;
import com.hy.mid.MidLog;
import com.hy.mid.MidResult;
import com.hy.mid.MidSdk;
import com.hy.mid.MidUtils;
import com.hy.permission.OnPermissionCallback;
import com.hy.permission.PermissionHelper;

public class TPluginChannel extends TPluginChannelBase implements OnPermissionCallback {

    /**
     * Created eagerly when the class loads. The private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static TPluginChannel pluginChannel = new TPluginChannel();
    private IMidSdk midSdk;
    /**
     * Outcome of the channel init, recorded when no init callback existed yet. It is read only
     * while needNotifyInit is true.
     */
    private boolean initSuccess = false;
    /**
     * Set by the listener when it saw the init result but getInitCallback() was still null, so
     * init() must deliver the stored result.
     */
    private boolean needNotifyInit = false;
    /**
     * Makes onInitSuccess or onInitFailed fire at most once, whether the listener or init()
     * reaches it first.
     */
    private boolean isInited = false;
    /**
     * On API 23 and above, every permission here must be granted before initSdk runs.
     */
    private String[] mPermissons = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Assigned only on the API 23+ branch of onCreate and stays null otherwise, which is why the
     * permission hooks check it.
     */
    private PermissionHelper mPermissionHelper;

    private TPluginChannel() {
    }

    public static TPluginChannel getInstance() {
        return pluginChannel;
    }


    @Override
    public void init(final TInf.ISDKInitCallback initCallback, final TInf.ISDKUserListener userListener) {

        // The base call runs first so that getInitCallback() already returns the new callback when
        // the posted check below runs.
        super.init(initCallback, userListener);

        // 渠道初始化结果先于回调到达时，在这里补发通知
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is sent if the listener already delivered (isInited is true) or has not
                // reported yet (needNotifyInit is false). In the second case the listener will
                // later use the callback that is now set.
                if (!isInited && needNotifyInit) {
                    if (initSuccess) {
                        isInited = true;
                        getInitCallback().onInitSuccess();
                    } else {
                        isInited = true;
                        // Failure always carries code 1 and an empty message, the same values the
                        // listener sends in its failure case.
                        getInitCallback().onInitFailed(1, "");
                    }
                }
            }
        });
    }


    /**
     * Creates midSdk. Until this runs, midSdk is null, which is why the lifecycle methods and
     * exit check it.
     */
    private void initSdk() {
        midSdk = MidSdk.init(getActivity(), new MidListener() {
            @Override
            public void onCallback(MidResult midResult) {
                // The operation code picks the target callback. Codes 1 and 2 are init success and
                // failure; 3 and 4 are login; 6 is logout; 9 and 10 are pay; 12 and 13 answer the
                // exit prompt. Any other code is ignored.
                switch (midResult.opt) {
                    case 1: {
                        // The check is made again here because init() may already have delivered a
                        // stored result. With no callback yet, the result is only recorded for
                        // init() to send.
                        if (!isInited) {
                            if (getInitCallback() == null) {
                                needNotifyInit = true;
                                initSuccess = true;
                            } else {
                                needNotifyInit = false;
                                isInited = true;
                                getInitCallback().onInitSuccess();
                            }
                        }

                        break;
                    }
                    case 2: {
                        if (!isInited) {
                            if (getInitCallback() == null) {
                                needNotifyInit = true;
                                initSuccess = false;
                            } else {
                                needNotifyInit = false;
                                isInited = true;
                                getInitCallback().onInitFailed(1, "");
                            }
                        }
                        break;
                    }
                    case 3: {

                        // The channel's data field is used as the token and openId is sent empty.
                        // requestLogin turns them into a TUser before the four ids go to the user
                        // listener.
                        String token = midResult.data;
                        String openId = "";
                        requestLogin(openId, token, new TInf.ISDKCallback<TUser>() {

                            @Override
                            public void onSuccess(TUser user) {
                                getUserListener().onLoginSuccess(
                                        user.getUserId(),
                                        user.getToken(),
                                        user.getChannelUserId(),
                                        user.getChannelToken()
                                );
                            }

                            @Override
                            public void onFailed(int errCode, String errMsg) {
                                getUserListener().onLoginFailed(errCode, errMsg);
                            }
                        });

                        break;
                    }
                    case 4: {

                        // Reaches the game with the fixed code 1 and an empty message.
                        getUserListener().onLoginFailed(1, "");
                        break;
                    }
                    case 9: {
                        // Codes 9 and 10 end the payment started in pay(). The game hears them
                        // only here and not from pay() itself.
                        getPayCallback().onPayFinish();
                        break;
                    }
                    case 10: {
                        getPayCallback().onPayFailed(1, "");
                        break;
                    }
                    case 6: {

                        // Logout reported by the channel, including the one requested through
                        // logout().
                        getUserListener().onLogout();
                        break;
                    }
                    case 12: {

                        // Codes 12 and 13 answer the exit flow started by midSdk.exit() in exit().
                        getExitCallback().onChannelConfirmExit();
                        break;
                    }
                    case 13: {

                        getExitCallback().onChannelCancelExit();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }


    @Override
    public void login(final TInf.ISDKLoginCallback loginCallback) {
        // The result does not come back through this method. It arrives later in the listener as
        // code 3 or 4.
        super.login(loginCallback);
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                midSdk.login();
            }
        });
    }

    @Override
    public void logout(final TInf.ISDKLogoutCallback logoutCallback) {
        super.logout(logoutCallback);

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The channel confirms with code 6 in the listener, which then calls onLogout.
                midSdk.logout();
            }
        });


    }

    @Override
    public void showToolbar() {
        super.showToolbar();
    }

    @Override
    public void hideToolbar() {
        super.hideToolbar();
    }

    //调用这个方法，拿到订单后，在这里进行充值
    @Override
    public void pay(String payInfo, final TInf.ISDKUPayCallback payCallback) {
        super.pay(payInfo, payCallback);


        // An order is created through the base class first. The channel payment starts only when
        // that succeeds; otherwise the failure goes straight to the pay callback.
        requestOrder(new TInf.ISDKCallback<TOrder>() {
            @Override
            public void onSuccess(TOrder order) {
                // Role and server values come from the inherited user field as they stand when the
                // order returns.
                final IMidSdk.PayParams payParams = new IMidSdk.PayParams();
                payParams.userId = user.getChannelUserId();
                payParams.roleId = String.valueOf(user.getRoleId());
                payParams.roleName = user.getRoleName();
                payParams.roleLevel = user.getRoleLevel();
                payParams.roleVipLevel = user.getVipLevel();
                payParams.serverId = user.getServerId();
                payParams.serverName = user.getServerName();
                payParams.productId = order.getProductId();
                payParams.productName = order.getProductName();
                // Each order is sent as a single unit priced at the order's yuan amount.
                payParams.buyCount = 1;
                payParams.orderId = order.getTSdkOrder();//游戏方自己的订单信息
                payParams.price = order.getMoneyInYuan();
                payParams.extraInfo = order.getTSdkOrder();//透传参数为游戏方游戏订单
                // The order's own timestamp is passed on, not the device clock.
                payParams.curTime = order.getTimeStamp();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        midSdk.pay(payParams);
                    }
                });
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                getPayCallback().onPayFailed(errCode, errMsg);
            }
        });
    }

    //提交数据的回调
    @Override
    public void submitData(final int submitType, String gameRoleInfo) {
        super.submitData(submitType, gameRoleInfo);

        // Built on the calling thread before posting, so it captures the user fields as they are
        // at submit time.
        final IMidSdk.EventParams params = new IMidSdk.EventParams();
        params.userId = user.getChannelUserId();
        params.roleId = String.valueOf(user.getRoleId());
        params.roleName = user.getRoleName();
        params.roleLevel = user.getRoleLevel();
        params.roleVipLevel = user.getVipLevel();
        params.serverId = user.getServerId();
        params.serverName = user.getServerName();


        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Types 0 and 1 both send event 0, while 2 and 3 pass through unchanged. Any other
                // type sends nothing.
                if (submitType == 0) {
                    midSdk.event(0, params);

                } else if (submitType == 1) {
                    midSdk.event(0, params);

                } else if (submitType == 2) {
                    midSdk.event(2, params);

                } else if (submitType == 3) {
                    midSdk.event(3, params);

                }

            }
        });
    }

    @Override
    public void switchAccount() {
        super.switchAccount();
    }

    @Override
    public void exit(final TInf.ISDKExitCallback exitCallback) {
        super.exit(exitCallback);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the SDK was never created, for example because permissions are still pending,
                // nothing happens and the exit callback never fires.
                if (midSdk != null) {
                    midSdk.exit();
                }

            }
        });
    }

    @Override
    public boolean supportSwitchAccountInf() {
        // Returning false says this channel offers no account switch through the plugin interface.
        // switchAccount therefore only runs the base behaviour.
        return false;
    }

    @Override
    public String getPluginVersion() {
        return "20190710";
    }

    @Override
    public String getSDKVersion() {
        return "20190710";
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // Runtime permissions apply only when both the app target and the device are at API 23 or
        // above. Otherwise the permissions were granted at install and the SDK starts at once.
        if (getActivity().getApplicationInfo().targetSdkVersion >= 23//不低于23
                && Build.VERSION.SDK_INT >= 23) {//并且当前手机版本不低于23

            mPermissionHelper = PermissionHelper.getInstance(getActivity(), this);
            // The request is asynchronous. If declinedPermissions is already empty, init happens
            // here; otherwise onRequestPermissionsResult starts it once everything is granted.
            mPermissionHelper.request(mPermissons);

            String[] neededPermission = PermissionHelper.declinedPermissions(getActivity(), mPermissons);
            if (neededPermission.length == 0) {
                initSdk();
            }
        } else {
            initSdk();
        }


    }

    @Override
    public void onStart() {
        super.onStart();

        // Lifecycle calls made before the SDK exists are dropped rather than replayed.
        if (midSdk != null) {
            midSdk.onStart();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (midSdk != null) {
            midSdk.onResume();
            Log.d("langtest", "TpluginChannel.onResume:");

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (midSdk != null) {
            midSdk.onPause();

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (midSdk != null) {
            midSdk.onStop();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (midSdk != null) {
            midSdk.onDestroy();

        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (midSdk != null) {
            midSdk.onRestart();

        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (midSdk != null) {
            midSdk.onNewIntent(intent);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (midSdk != null) {
            midSdk.onActivityResult(requestCode, resultCode, data);
        }

        if (mPermissionHelper != null) {
            // This is forwarded whether or not midSdk exists, because the helper is created before
            // the SDK.
            mPermissionHelper.onActivityForResult(requestCode);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    public void onApplicationCreate(Application application) {
        super.onApplicationCreate(application);

    }

    @Override
    public void onApplicationAttachBaseContext(Application application,
                                               Context base) {
        super.onApplicationAttachBaseContext(application, base);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // If any result is denied, the whole list is requested again and the scan stops without
        // init. An empty grantResults array leaves allPermissionGranted true, so initSdk runs.
        MidLog.dumpR("onRequestPermissionsResult");

        if (mPermissionHelper != null) {
            mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

            boolean allPermissionGranted = true;
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    allPermissionGranted = false;

                    mPermissionHelper.request(mPermissons);
                    break;
                }
            }

            if (allPermissionGranted) {
                initSdk();
            }


        }
    }

    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
        // Logging only; init is driven by onRequestPermissionsResult and onCreate.
        for (String per: permissionName){
            MidLog.dumpR("onPermissionGranted: " + per);

        }
    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {
        for (String per: permissionName){
            MidLog.dumpR("onPermissionDeclined: " + per);

        }
    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionsName) {
        MidLog.dumpR("onPermissionPreGranted: " + permissionsName);

    }

    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        // The still-declined permissions are joined one per line only for the log below. The
        // helper is then asked to request the named permission again.
        String[] neededPermission = PermissionHelper.declinedPermissions(getActivity(), mPermissons);
        StringBuilder builder = new StringBuilder(neededPermission.length);
        if (neededPermission.length > 0) {

            for (String permission: neededPermission){
                builder.append(permission).append("\n");
            }
        }
        if (mPermissionHelper != null){
            mPermissionHelper.requestAfterExplanation(permissionName);
        }
        MidLog.dumpR("onPermissionNeedExplanation: " + builder.toString());
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {
        if (mPermissionHelper != null){
            // Once a permission is refused for good, the settings screen is opened, a toast is
            // shown and the activity is finished, so the game cannot run without the permissions.
            mPermissionHelper.openSettingsScreen();
            MidUtils.showToast(getActivity(), "请授予必要权限，程序即将退出!");

            getActivity().finish();
        }

        MidLog.dumpR("onPermissionReallyDeclined: " + permissionName);

    }

    @Override
    public void onNoPermissionNeeded() {
        // Logging only; onCreate already starts the SDK when declinedPermissions comes back empty.
        MidLog.dumpR("onNoPermissionNeeded");

    }
}
