// Stand-in for the channel SDK (com.hy.mid), which no registry serves.
package com.hy.mid;

public class MidResult {
    public int opt;
    public String data;
}
