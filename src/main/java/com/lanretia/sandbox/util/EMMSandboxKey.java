/*
 * Fixed string names for the username, password, device id, token and EMM_RPSKEY entries, so
 * writers and readers use identical spellings.
 */
package com.lanretia.sandbox.util;

public class EMMSandboxKey {
    /**
     * 用户名
     */
    public static final String USER_NAME = "username";
    /**
     * 密码
     */
    public static final String USER_PWD = "password";
    public static final String EMM_DEVICEID = "emm_deviceid";
    public static final String EMM_TOKEN = "token";
    public static final String EMM_RPSKEY = "rpskey";
}
