// Stand-in for the channel SDK (com.hy.mid), a sign-in and billing service that no registry
// serves. Login and exit ask in a dialog; pay logs what it got and answers unpaid.
package com.hy.mid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class MidSdk implements IMidSdk {

    private Activity activity;
    private MidListener listener;

    public static IMidSdk init(Activity activity, MidListener listener) {
        MidSdk sdk = new MidSdk();
        sdk.activity = activity;
        sdk.listener = listener;
        sdk.answer(1, null);
        return sdk;
    }

    private void answer(int opt, String data) {
        MidResult result = new MidResult();
        result.opt = opt;
        result.data = data;
        listener.onCallback(result);
    }

    /** OK answers okOpt with a token made from the account typed (none: empty), Cancel cancelOpt. */
    private void ask(String title, final EditText account, final int okOpt, final int cancelOpt) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = account == null ? "" : account.getText().toString();
                answer(which == DialogInterface.BUTTON_POSITIVE ? okOpt : cancelOpt,
                        name.isEmpty() ? "" : name + ":" + System.currentTimeMillis());
            }
        };
        new AlertDialog.Builder(activity).setTitle(title).setView(account)
                .setPositiveButton("OK", answer).setNegativeButton("Cancel", answer).show();
    }

    @Override
    public void login() {
        ask("Channel account", new EditText(activity), 3, 4);
    }

    @Override
    public void logout() {
        answer(6, null);
    }

    @Override
    public void pay(PayParams payParams) {
        MidLog.dumpR("pay" + payParams);
        answer(10, null);
    }

    @Override
    public void exit() {
        ask("Exit the game?", null, 12, 13);
    }
}
