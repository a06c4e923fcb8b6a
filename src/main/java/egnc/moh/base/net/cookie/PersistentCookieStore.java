/*
 * Adding a cookie writes or removes one preference entry. Reading parses every stored entry back,
 * rebuilding each cookie against an https URL for the host taken from its key, and in the same
 * pass deletes entries that no longer parse or have expired. get then filters that list with
 * Cookie.matches, so the stored domain and path decide which requests get a cookie. Every public
 * method except the list form of add is synchronized on the store, and every write goes through
 * apply, which commits to disk in the background.
 */
package egnc.moh.base.net.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * A CookieStore kept in SharedPreferences, so cookies outlive the process. Each entry is keyed by
 * host, name, domain and path and holds the cookie in its Set-Cookie form; expired cookies are
 * dropped when read.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String COOKIE_PREFS = "CookiePrefsFile";

    private static final String SEPARATOR = "|";

    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Example: host h, cookie sid with domain d and path / gives the key h|sid|d|/. getCookies
     * reads the host back as the text before the first |.
     */
    private static String key(HttpUrl url, Cookie cookie) {
        return url.host() + SEPARATOR + cookie.name() + SEPARATOR + cookie.domain() + SEPARATOR + cookie.path();
    }

    @Override
    public void add(HttpUrl uri, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            // Each cookie goes through the synchronized single add, so cookies from one list may
            // interleave with other callers.
            add(uri, cookie);
        }
    }

    @Override
    public synchronized void add(HttpUrl uri, Cookie cookie) {
        // A cookie whose expiry is already past, which is how a server deletes a cookie, removes
        // the stored entry instead of saving it.
        if (cookie.expiresAt() < System.currentTimeMillis()) {
            prefs.edit().remove(key(uri, cookie)).apply();
        } else {
            prefs.edit().putString(key(uri, cookie), cookie.toString()).apply();
        }
    }

    @Override
    public synchronized boolean remove(HttpUrl uri, Cookie cookie) {
        String key = key(uri, cookie);
        // Returns false without writing when no entry has this key.
        if (!prefs.contains(key)) {
            return false;
        }
        prefs.edit().remove(key).apply();
        return true;
    }

    @Override
    public synchronized boolean removeAll() {
        prefs.edit().clear().apply();
        return true;
    }

    @Override
    public synchronized List<Cookie> get(HttpUrl uri) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : getCookies()) {
            if (cookie.matches(uri)) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        List<Cookie> result = new ArrayList<>();
        SharedPreferences.Editor expired = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The part of the key before the first | is the host. Parsing against https with that
            // host lets Cookie.parse rebuild the domain and path from the stored Set-Cookie text.
            String host = entry.getKey().substring(0, entry.getKey().indexOf(SEPARATOR));
            HttpUrl url = HttpUrl.parse("https://" + host + "/");
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            // Entries that fail to parse are dropped along with expired ones, all in one editor
            // that is applied after the loop.
            if (cookie == null || cookie.expiresAt() < System.currentTimeMillis()) {
                expired.remove(entry.getKey());
            } else {
                result.add(cookie);
            }
        }
        expired.apply();
        return result;
    }
}
