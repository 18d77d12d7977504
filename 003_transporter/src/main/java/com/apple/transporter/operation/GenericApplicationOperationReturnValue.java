/*
 * Carries an operation's outcome in final fields. The user info map is stored and returned by
 * reference, and clientShouldRestart reads a flag from it.
 */
package com.apple.transporter.operation;

import com.apple.transporter.core.util.MapUtil;

import java.util.Map;

/**
 * Holds the result of an operation: whether it succeeded, its user info map,
 * its token and the total number of uploaded bytes.
 */
public class GenericApplicationOperationReturnValue {
    private final boolean wasOperationSuccessful;
    private final Map userInfo;
    private final String token;
    private final long totalUploadedBytes;

    public GenericApplicationOperationReturnValue(boolean wasSuccess, Map userInfoMap, String cpuToken, long totalUploadedBytes) {
        this.wasOperationSuccessful = wasSuccess;
        this.userInfo = userInfoMap;
        this.token = cpuToken;
        this.totalUploadedBytes = totalUploadedBytes;
    }

    /**
     * Shorter form for results that upload nothing, with the total uploaded bytes set to 0.
     */
    public GenericApplicationOperationReturnValue(boolean wasSuccess, Map userInfoMap, String cpuToken) {
        this(wasSuccess, userInfoMap, cpuToken, 0);
    }

    /**
     * Returns false when there is no user info map; otherwise the RestartClient entry, read
     * through MapUtil, decides.
     */
    public boolean clientShouldRestart() {
        if (null == userInfo) {
            return false;
        }
        return MapUtil.booleanValueForKey(userInfo, "RestartClient");
    }

    public boolean wasOperationSuccessful() {
        return wasOperationSuccessful;
    }

    public Map userInfo() {
        return userInfo;
    }

    public String getToken() {
        return token;
    }

    public long getTotalUploadedBytes() {
        return totalUploadedBytes;
    }

}
