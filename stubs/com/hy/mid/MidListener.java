// Stand-in for the channel SDK (com.hy.mid), which no registry serves.
package com.hy.mid;

public interface MidListener {
    void onCallback(MidResult midResult);
}
