/*
 * Contract for keeping OkHttp cookies by request URL. Cookies are added one at a time or as a
 * list, removed singly or all together, and read back for one URL or in full.
 */
package egnc.moh.base.net.cookie;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {
    void add(HttpUrl uri, List<Cookie> cookie);

    void add(HttpUrl uri, Cookie cookie);

    /**
     * 根据url和cookie删除 cookie
     */
    boolean remove(HttpUrl uri, Cookie cookie);


    boolean removeAll();

    /**
     * 根据url得到 cookies
     */
    List<Cookie> get(HttpUrl uri);

    /**
     * 得到所有的 cookies
     */
    List<Cookie> getCookies();
}
