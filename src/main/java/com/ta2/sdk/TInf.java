/*
 * Declares the callback interfaces the game implements, through which the plug-in reports init,
 * login, logout, pay and exit. Every failure arrives as an errCode with an errMsg.
 */
package com.ta2.sdk;

/**
 * The callbacks through which the SDK answers the game.
 */
public interface TInf {

    interface ISDKInitCallback {
        void onInitSuccess();

        void onInitFailed(int errCode, String errMsg);
    }

    interface ISDKUserListener {
        void onLoginSuccess(String userId, String token, String channelUserId, String channelToken);

        void onLoginFailed(int errCode, String errMsg);

        void onLogout();
    }

    interface ISDKLoginCallback {
    }

    interface ISDKLogoutCallback {
    }

    interface ISDKUPayCallback {
        void onPayFinish();

        void onPayFailed(int errCode, String errMsg);
    }

    interface ISDKExitCallback {
        void onChannelConfirmExit();

        void onChannelCancelExit();
    }

    /**
     * Carries the answer to a request to the SDK server. post calls onFailed with -1 and the
     * exception's text when the request throws, and with the server's nonzero code otherwise.
     */
    interface ISDKCallback<T> {
        void onSuccess(T result);

        void onFailed(int errCode, String errMsg);
    }
}
