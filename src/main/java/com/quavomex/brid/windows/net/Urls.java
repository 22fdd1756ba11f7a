/*
 * Holds the endpoint URLs as static strings; HttpRequest extends this class, so they can be
 * reached through either name. Because BASE_URL comes from a runtime property call, none of these
 * fields is a compile-time constant, so other classes read the values at run time instead of
 * copying them in when compiled.
 */
package com.quavomex.brid.windows.net;

/**
 * Every endpoint is BASE_URL plus a path, joined when this class is loaded.
 */
public class Urls {

    /**
     * BASE_URL falls back to BASE_URL_OnLine, not to this value.
     */
    public static final String BASE_URL_TEST = "https://api-test.remote-service.example/jeecg-boot/java";
    public static final String BASE_URL_OnLine = "https://api.remote-service.example/jeecg-boot/java";

    /**
     * The system property wrc.baseUrl redirects every endpoint below; without it BASE_URL_OnLine
     * is used. It must be set before this class is loaded.
     */
    public static final String BASE_URL = System.getProperty("wrc.baseUrl", BASE_URL_OnLine);

    /**
     * With no property set, this is BASE_URL_OnLine followed by /user/token/effective; every
     * endpoint below is formed the same way.
     */
    public static final String TOKEN_IS_EFFECTIVE = BASE_URL + "/user/token/effective";
    public static final String USER_INFO = BASE_URL + "/user/info/v2";
    public static final String LOGOUT = BASE_URL + "/user/logout/v2";
    public static final String REMOVE_USER = BASE_URL + "/user/cancel";

    public static final String DEVICE_INFO_V2 = BASE_URL + "/device/info/v2";
    public static final String PASSWORD_VERIFICATION = BASE_URL + "/device/password/verification";
    public static final String DEVICE_CONNECT = BASE_URL + "/device/connect";
    public static final String DEVICE_DISCONNECT = BASE_URL + "/device/disconnect";
    public static final String PLATFORM_PC_VERSION = BASE_URL + "/device/platform/pc/version";

    public static final String SYSTEM_VERSION = BASE_URL + "/system/version";
    public static final String CODE_ACTIVE = BASE_URL + "/code/active";
    public static final String CODE_STATE = BASE_URL + "/code/state";

    public static final String GROUP_ADD = BASE_URL + "/group/add";
    public static final String GROUP_RENAME = BASE_URL + "/group/rename";
    public static final String GROUP_DELETE = BASE_URL + "/group/delete";
    public static final String GROUP_LIST = BASE_URL + "/group/list";

    /**
     * Device-in-group endpoints share the /group prefix, except DEVICE_GETBIND, which sits under
     * /device.
     */
    public static final String DEVICE_DELETE = BASE_URL + "/group/delete/device";
    public static final String DEVICE_ADD = BASE_URL + "/group/device/add";
    public static final String DEVICE_RENAME = BASE_URL + "/group/device/rename";
    public static final String DEVICE_GETBIND = BASE_URL + "/device/getBind";

}
