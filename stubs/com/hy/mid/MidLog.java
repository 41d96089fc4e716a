// Stand-in for the channel SDK (com.hy.mid), which no registry serves.
package com.hy.mid;

import android.util.Log;

public class MidLog {
    public static void dumpR(String msg) {
        Log.d("MidLog", msg);
    }
}
