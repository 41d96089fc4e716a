// Stand-in for the channel SDK (com.hy.mid), which no registry serves.
package com.hy.mid;

import android.content.Context;
import android.widget.Toast;

public class MidUtils {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
