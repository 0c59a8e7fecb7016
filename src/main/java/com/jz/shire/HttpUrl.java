/*
 * Holds one static, process-wide slot for the cookie store of the login session.
 */
package com.jz.shire;

import org.apache.http.client.CookieStore;

public class HttpUrl {
    //登录后的cookie, 未登录时为null
    public static CookieStore sCookieStore;
}
