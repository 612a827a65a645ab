/*
 * Keeps cookies in process memory, grouped by host, for an OkHttp client, and one shared instance
 * is created lazily through a holder class. OkHttp calls loadForRequest before a request and
 * saveFromResponse after it, and both run under the instance lock. A host's list is created only
 * by loadForRequest, so saveFromResponse stores cookies only for hosts that were requested first.
 * Nothing is written anywhere outside memory.
 */
package cn.valbetor.tiny.net.http;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * cookie 管理类
 */
public class MemoryCookieJar implements CookieJar {

    private static class SingletonHolder {
        private static final MemoryCookieJar INSTANCE = new MemoryCookieJar();
    }

    public static final MemoryCookieJar getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Maps a host name to its live cookie list; lists are changed in place, and callers only ever
     * receive copies.
     */
    private final Map<String, List<Cookie>> cookiesByHost;

    /**
     * 无参构造，cookie 管理类以单例提供给使用者获取.
     */
    private MemoryCookieJar() {
        this.cookiesByHost = new HashMap<String, List<Cookie>>();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (url == null || cookies == null) {
            return;
        }

        // Replaces cookies by name and path. For example, an existing "sid" on "/" is dropped when
        // a new "sid" on "/" arrives, and then every incoming cookie is appended. When the host
        // has no list yet, the incoming cookies are discarded.
        List<Cookie> existingCookies = cookiesByHost.get(url.host());
        if (existingCookies != null) {
            List<Cookie> cookiesToRemove = new ArrayList<>();
            for (Cookie cookie : cookies) {

                for (Cookie existingCookie : existingCookies) {
                    if (cookie.name().equals(existingCookie.name()) && cookie.path().equals(existingCookie.path())) {
                        cookiesToRemove.add(existingCookie);
                    }
                }
            }
            if (cookiesToRemove.size() > 0) {
                existingCookies.removeAll(cookiesToRemove);
            }
            existingCookies.addAll(cookies);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        if (url == null) {
            return new ArrayList<>();
        }
        String host = url.host();
        if (TextUtils.isEmpty(host)) {
            return new ArrayList<>();
        }
        List<Cookie> cookies = cookiesByHost.get(host);
        if (cookies == null) {
            cookies = new ArrayList<>();
            cookiesByHost.put(url.host(), cookies);
        }
        List<Cookie> validCookies = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies) {
            // Expired cookies stay stored but are filtered out here; Cookie.matches checks domain,
            // path and the secure flag against the URL.
            if (cookie.expiresAt() > now && cookie.matches(url)) {
                validCookies.add(cookie);
            }
        }
        return validCookies;
    }

    /**
     * Returns null when the URL is null or malformed.
     */
    public String extractHost(String absoluteUrl) {
        if (absoluteUrl != null) {
            try {
                URL url = new URL(absoluteUrl);
                return url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public synchronized List<Cookie> getCookiesForHost(String host) {
        List<Cookie> cookies = cookiesByHost.get(host);
        return cookies == null ? null : new ArrayList<>(cookies);
    }
}
