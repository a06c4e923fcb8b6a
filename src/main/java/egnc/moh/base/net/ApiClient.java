/*
 * Builds and hands out the app's OkHttp clients and Retrofit services. A lazily created singleton
 * holds one default client with the custom hostname verifier, and Retrofit instances built on that
 * client are pooled. Upload services, requests outside the base URL and downloads get a freshly
 * built client on each call. Clients from the three build methods share one interceptor chain, one
 * disk cache and a proxy selector that falls back to a direct connection, while each gets its own
 * persistent cookie store. Their logging hook collapses multipart file bodies into a one-line
 * summary before writing to logcat or the log file.
 */
package egnc.moh.base.net;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.welvolor.log.EvydLog;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import egnc.moh.base.config.EvydEnvironment;
import egnc.moh.base.net.adapter.LiveDataCallAdapterFactory;
import egnc.moh.base.net.cookie.CookieInterceptor;
import egnc.moh.base.net.cookie.CookieJarImpl;
import egnc.moh.base.net.cookie.PersistentCookieStore;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static final String TAG = "ApiClient";

    /**
     * Built once in the private constructor with the hostname verifier; create(...) and
     * clearCookies read it directly, and request uses it for base-URL calls.
     */
    private OkHttpClient mClient;
    private static volatile ApiClient client;
    private static final int TYPE_NORMAL = 1;
    /**
     * Keyed by TYPE_NORMAL for the base-URL service and by the URL's hashCode for custom base
     * URLs; entries are never removed, so each Retrofit keeps the base URL it was built with.
     */
    private static final ConcurrentHashMap<Integer, Retrofit> retrofitPool = new ConcurrentHashMap<>();
    private static Cache sHttpCache;

    /**
     * Lazily opens one 50 MiB (50 * 1024 * 1024 = 52,428,800 bytes) disk cache in the "http_cache"
     * folder of the app cache dir; synchronized so concurrent builders all receive the same Cache
     * object rather than each opening the directory.
     */
    private static synchronized Cache getHttpCache() {
        if (sHttpCache == null) {
            sHttpCache = new Cache(new File(EvydEnvironment.getApp().getCacheDir(), "http_cache"), 50 * 1024 * 1024);
        }
        return sHttpCache;
    }

    /**
     * Asks the system default selector for each URI; if that throws, the connection goes direct
     * instead of failing the call. Failure reports are passed straight to the default selector.
     */
    private final static ProxySelector mProxySelector = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            try {
                return getDefault().select(uri);
            } catch (Exception e) {
                return Collections.singletonList(Proxy.NO_PROXY);
            }
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            getDefault().connectFailed(uri, sa, ioe);
        }
    };

    /**
     * Private so getInstance is the only way in; the singleton's client always carries the
     * hostname verifier.
     */
    private ApiClient() {
        mClient = buildDefaultOkClient(true);
    }

    /**
     * The method-level lock makes the null check and the construction atomic, so one ApiClient and
     * one default client are created.
     */
    public synchronized static ApiClient getInstance() {
        if (client == null) {
            client = new ApiClient();
        }
        return client;
    }

    /**
     * Same interceptor chain, timeouts and cache as the default client, but with OkHttp's default
     * hostname verifier.
     */
    public static OkHttpClient buildGlideOkClient() {
        return buildDefaultOkClient(false);
    }

    /**
     * withSafe adds EvydHostnameVerifier; without it the builder keeps OkHttp's default verifier.
     * Every call creates a new client and cookie store, and all clients share one cache, so callers
     * should keep the result.
     */
    public static OkHttpClient buildDefaultOkClient(boolean withSafe) {
        // Every log line goes through filterFileContent first; debug builds print through OkHttp's
        // platform logger, other builds write to the "Http" log file.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                String logMessage = filterFileContent(message); // 过滤文件内容
                if (AppUtils.isAppDebug()) {
                    Platform.get().log(logMessage, Platform.INFO, null);
                } else {
                    EvydLog.d2File("Http", logMessage);
                }
            }
        });
        // Debug builds log full bodies, other builds only headers; the token, Cookie and
        // Set-Cookie header values are shown redacted.
        loggingInterceptor.setLevel(AppUtils.isAppDebug() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.HEADERS);
        // HeaderInterceptor is added before this interceptor and sets the token, so the logger
        // sees it and would print it without this redaction.
        loggingInterceptor.redactHeader("wlapp-token");
        loggingInterceptor.redactHeader("Cookie");
        loggingInterceptor.redactHeader("Set-Cookie");

        PersistentCookieStore cookieStore = new PersistentCookieStore(EvydEnvironment.getApp());
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        if (withSafe) {
            setSafe(okHttpClientBuilder);
        }

        // Application interceptors run in the order added: error handling wraps everything,
        // headers and cookies are attached next, and logging is last so it records the request as
        // actually sent and sees the response first. The 90-second call timeout bounds the whole
        // call, including connecting, retries and reading the body.
        okHttpClientBuilder.cookieJar(new CookieJarImpl(cookieStore))
                .addInterceptor(new HttpErrorInterceptor())
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new CookieInterceptor())
                .addInterceptor(loggingInterceptor)
                .retryOnConnectionFailure(true)
                .callTimeout(90, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);

        // Debug builds shorten the overall call timeout from 90 to 60 seconds; connect and read
        // stay at 15 and 20.
        if (AppUtils.isAppDebug()) {
            okHttpClientBuilder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
            okHttpClientBuilder.callTimeout(60, TimeUnit.SECONDS);
        }
        okHttpClientBuilder.cache(getHttpCache());
        okHttpClientBuilder.proxySelector(mProxySelector);
        return okHttpClientBuilder.build();
    }

    // 提取文件名（可根据实际需求自定义）
    private static String extractFilename(String message) {
        String filename = null;
        // Takes the text between filename=" and the next quote; group 1 is the lazy capture, since
        // the lookarounds capture nothing. For form-data; name="file"; filename="a.jpg" it returns
        // a.jpg.
        Pattern pattern = Pattern.compile("(?<=filename=\")(.*?)(?=\")");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            filename = matcher.group(1); // 提取文件名
        }
        return filename != null ? filename : "[No Filename]";  // 默认值
    }
    // 提取 Content-Type（可选）
    private static String extractContentType(String message) {
        String contentType = null;
        // Needs a carriage return after the value, as in multipart part headers ending in CRLF; a
        // Content-Type value with no "\r" after it yields the placeholder. Only the first match in
        // the message is used.
        Pattern pattern = Pattern.compile("(?<=Content-Type: )(.*?)(?=\r)"); //  匹配 Content-Type 行
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            contentType = matcher.group(1);
        }
        return contentType != null ? contentType : "[No Content-Type]";
    }

    // 提取 Content-Length（可选）
    private static String extractContentLength(String message) {
        String contentLength = null;
        // Digits only, first match only; a message without the header yields "[No
        // Content-Length]".
        Pattern pattern = Pattern.compile("(?<=Content-Length: )(\\d+)"); // 匹配 Content-Length 后的数字
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            contentLength = matcher.group(1);
        }
        return contentLength != null ? contentLength : "[No Content-Length]";
    }



    // 过滤文件内容并返回可读的描述性字符串
    private static String filterFileContent(String message) {
        // Triggered by a multipart part named "file"; the whole message, body bytes included, is
        // replaced by one summary line, so no file data reaches the log. Example: a body with
        // filename="a.jpg" and "Content-Type: image/jpeg\r" but no Content-Length gives "File
        // upload detected: Filename: a.jpg, Content-Type: image/jpeg, Content-Length: [No
        // Content-Length]".
        if (message.contains("name=\"file\"")) {  // 检查是否包含文件内容
            String filename = extractFilename(message);  // 提取文件名
            String contentType = extractContentType(message); // 提取 Content-Type
            String contentLength = extractContentLength(message); // 提取 Content-Length
            return "File upload detected: Filename: " + filename + ", Content-Type: " + contentType + ", Content-Length: " + contentLength;
        }
        return message; // 如果不包含文件内容，则返回原始消息
    }


    /**
     * Always installs the hostname verifier and gets a fresh cookie store. Outside debug builds
     * there is no call timeout, so a long upload is bounded only by the 30-second connect timeout
     * and the 30-second gaps allowed between reads or writes.
     */
    public static OkHttpClient buildUploadOkClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                String logMessage = filterFileContent(message); // 过滤文件内容
                if (AppUtils.isAppDebug()) {
                    Platform.get().log(logMessage, Platform.INFO, null);
                } else {
                    EvydLog.d2File("Http", logMessage);
                }
            }
        });
        loggingInterceptor.setLevel(AppUtils.isAppDebug() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.HEADERS);
        loggingInterceptor.redactHeader("wlapp-token");
        loggingInterceptor.redactHeader("Cookie");
        loggingInterceptor.redactHeader("Set-Cookie");

        PersistentCookieStore cookieStore = new PersistentCookieStore(EvydEnvironment.getApp());
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        setSafe(okHttpClientBuilder);
        okHttpClientBuilder.cookieJar(new CookieJarImpl(cookieStore))
                .addInterceptor(new HttpErrorInterceptor())
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new CookieInterceptor())
                .addInterceptor(loggingInterceptor)
                .retryOnConnectionFailure(true);

        // Debug builds add a 20-second cap on the whole call on top of the per-operation limits.
        if (AppUtils.isAppDebug()) {
            okHttpClientBuilder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
            okHttpClientBuilder.callTimeout(20, TimeUnit.SECONDS);
        }
        okHttpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(30, TimeUnit.SECONDS);  //默认为10秒
        okHttpClientBuilder.writeTimeout(30, TimeUnit.SECONDS);

        okHttpClientBuilder.cache(getHttpCache());
        okHttpClientBuilder.proxySelector(mProxySelector);

        return okHttpClientBuilder.build();
    }

    /**
     * 安全校验
     */
    private static void setSafe(OkHttpClient.Builder builder) {
        builder.hostnameVerifier(new EvydHostnameVerifier());
    }

    /**
     * Builds a bare client for every download, without interceptors, cookies, cache, proxy
     * selector or hostname verifier, and with 15-second connect, read and write limits.
     */
    public void download(Request request, Callback callback) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS);
        OkHttpClient downloadClient = builder.build();
        // The Firebase wrapper enqueues asynchronously and records the call's performance; with a
        // null callback, a default one logs failures and closes the response so the connection is
        // released.
        FirebasePerfOkHttpClient.enqueue(downloadClient.newCall(request), callback != null ? callback : new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, response.toString());
                response.close();

            }
        });
    }

    public void request(Request request, Callback callback) {
        OkHttpClient client = mClient;
        String url = request.url().uri().toString();
        // Both strings are trimmed before the prefix check; a URL outside the configured base goes
        // through a newly built client without the hostname verifier.
        if (!url.trim().startsWith(EvydEnvironment.getBaseUrl().trim())) {
            client = buildDefaultOkClient(false);

        }
        // The default callback only logs and closes the response; callers that need the body must
        // pass their own callback.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback != null ? callback : new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, response.toString());
                response.close();
            }
        });
    }

    public void clearCookies(){
        // Empties only the cookie store of the singleton's client; clients from the build methods
        // hold separate store objects.
        CookieJar cookieJar =  ApiClient.getInstance().mClient.cookieJar();
        if (cookieJar instanceof CookieJarImpl) {
            ((CookieJarImpl) cookieJar).getCookieStore().removeAll();
        }
    }

    public static <T> T create(final Class<T> service) {
        // The first call builds and pools a Retrofit for the base URL read at that moment; later
        // calls reuse it, so a later base URL change does not reach services created here.
        // Retrofit requires the base URL to end in "/".
        Retrofit retrofit = retrofitPool.get(TYPE_NORMAL);
        if (retrofit == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(EvydEnvironment.getBaseUrl());
            builder.addCallAdapterFactory(new LiveDataCallAdapterFactory());
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.client(getInstance().mClient);
            retrofit = builder.build();
            retrofitPool.put(TYPE_NORMAL, retrofit);
        }
        return retrofit.create(service);
    }

    public static <T> T create(String url, final Class<T> service) {
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("url is null");

        // A null or empty URL is rejected before lookup; the same URL string maps to the same
        // pooled Retrofit, backed by the singleton's client.
        int hashCode = url.hashCode();
        Retrofit retrofit = retrofitPool.get(hashCode);
        if (retrofit == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(url);
            builder.addCallAdapterFactory(new LiveDataCallAdapterFactory());
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.client(getInstance().mClient);
            retrofit = builder.build();
            retrofitPool.put(hashCode, retrofit);
        }
        return retrofit.create(service);
    }

    public static <T> T createUpload(final Class<T> service) {
        // Not pooled: each call builds a new upload client and Retrofit, so callers should keep
        // the returned service.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(EvydEnvironment.getBaseUrl());
        builder.addCallAdapterFactory(new LiveDataCallAdapterFactory());
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(buildUploadOkClient());
        Retrofit retrofit = builder.build();
        return retrofit.create(service);
    }
}
