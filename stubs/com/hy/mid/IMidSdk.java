// Stand-in for the channel SDK (com.hy.mid), which no registry serves; it logs the calls that
// only reach the channel.
package com.hy.mid;

import android.content.Intent;

import java.lang.reflect.Field;

public interface IMidSdk {
    void login();

    void logout();

    void pay(PayParams payParams);

    void exit();

    default void event(int type, EventParams params) {
        MidLog.dumpR("event " + type + params);
    }

    default void onStart() {
        MidLog.dumpR("onStart");
    }

    default void onResume() {
        MidLog.dumpR("onResume");
    }

    default void onPause() {
        MidLog.dumpR("onPause");
    }

    default void onStop() {
        MidLog.dumpR("onStop");
    }

    default void onDestroy() {
        MidLog.dumpR("onDestroy");
    }

    default void onRestart() {
        MidLog.dumpR("onRestart");
    }

    default void onNewIntent(Intent intent) {
        MidLog.dumpR("onNewIntent " + intent);
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
        MidLog.dumpR("onActivityResult " + requestCode + " " + resultCode);
    }

    class EventParams {
        public String userId;
        public String roleId;
        public String roleName;
        public int roleLevel;
        public int roleVipLevel;
        public String serverId;
        public String serverName;

        /** Every public field as " name=value". */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            try {
                for (Field field : getClass().getFields()) {
                    text.append(' ').append(field.getName()).append('=').append(field.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return text.toString();
        }
    }

    class PayParams extends EventParams {
        public String productId;
        public String productName;
        public int buyCount;
        public String orderId;
        public double price;
        public String extraInfo;
        public long curTime;
    }
}
