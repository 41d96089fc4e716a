/*
 * Carries the signed-in user and the game's current role. The SDK server's login answer fills the
 * first four fields by name through reflection, and submitData fills the rest. The fields stay
 * package-private so that both can write them.
 */
package com.ta2.sdk;

/**
 * The signed-in user as the SDK server returns it, with the role the game last submitted.
 */
public class TUser {
    String userId;
    String token;
    String channelUserId;
    String channelToken;
    /**
     * The role fields keep their Java defaults until a role is submitted. After that, any key the
     * role JSON lacks resets its field to 0 or an empty string.
     */
    long roleId;
    String roleName;
    int roleLevel;
    int vipLevel;
    String serverId;
    String serverName;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public String getChannelToken() {
        return channelToken;
    }

    public long getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }
}
