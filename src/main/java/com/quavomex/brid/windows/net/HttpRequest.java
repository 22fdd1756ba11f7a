/*
 * Sends JSON POST requests through one shared OkHttp client whose host lookups go first through a
 * resolver chain and then to the system resolver. Construction runs the instance initializer that
 * builds the DnsManager, init then builds or accepts the client, and post needs that client, so
 * init must be called before the first post. post adds the stored uid to the caller's params, sets
 * the token and platform headers, records url, headers and params on the JsonResult, and enqueues
 * the call. The OkHttp callback hands the failure, or the status and body text, to that result,
 * which moves the work to the UI thread.
 */
package com.quavomex.brid.windows.net;

import android.app.Application;

import androidx.annotation.NonNull;

import com.quavomex.brid.windows.WRCApplication;
import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.Record;
import com.qiniu.android.dns.dns.DnsUdpResolver;
import com.qiniu.android.dns.dns.DohResolver;
import com.qiniu.android.dns.local.AndroidDnsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class HttpRequest extends Urls {

    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Single shared instance, created on the first getInstance call, which also runs the DNS
     * initializer below.
     */
    private static HttpRequest sInstance;
    private static final int CACHE_SIZE = 10 * 1024 * 1024;

    private OkHttpClient client;

    public HttpRequest() {
    }

    public static HttpRequest getInstance() {
        if (sInstance == null)
            sInstance = new HttpRequest();
        return sInstance;
    }

    public HttpRequest init(Application application) {
        // Default client: 10 s connect and write timeouts, 30 s read timeout, a logging
        // interceptor, and the custom Dns below.
        return init(application, new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor())
                .dns(new Dns() {
                    @NonNull
                    @Override
                    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
                        // A null or empty answer, or any IOException (which includes an
                        // UnknownHostException from getByName), falls back to Dns.SYSTEM, so the
                        // lookup fails only when the system resolver fails too.
                        if (dnsManager != null) {
                            try {
                                Record[] records = dnsManager.queryRecords(hostname);
                                if (records == null || records.length == 0) {
                                    return Dns.SYSTEM.lookup(hostname);
                                }
                                List<InetAddress> list = new ArrayList<>();
                                for (Record record : records) {
                                    // Each record value is turned into an address by getByName;
                                    // for a literal IP string this does no further lookup.
                                    list.add(InetAddress.getByName(record.value));
                                }
                                return list;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return Dns.SYSTEM.lookup(hostname);
                    }
                })
                .build()
        );
    }

    /**
     * The application argument is not read; the given client replaces any earlier one, and the
     * same instance is returned for chaining.
     */
    public HttpRequest init(Application application, OkHttpClient client) {
        this.client = client;
        return this;
    }

    DnsManager dnsManager;

    {
        // DNS 解析器配置：系统默认、公共 DNS（UDP）与 DoH
        IResolver systemResolver = AndroidDnsServer.defaultResolver(WRCApplication.getInstance());
        IResolver udpResolver1 = new DnsUdpResolver("223.5.5.5");
        IResolver udpResolver2 = new DnsUdpResolver("223.6.6.6");
        IResolver dohResolver = new DohResolver("https://dns.alidns.com/dns-query");
        dnsManager = new DnsManager(NetworkInfo.normal, new IResolver[]{systemResolver, udpResolver1, udpResolver2, dohResolver});
        // 查询异常时记录日志
        dnsManager.queryErrorHandler = new DnsManager.QueryErrorHandler() {

            @Override
            public void queryError(Exception e, String hostname) {
                Timber.e(e, "error: %s", hostname);
            }
        };
    }

    public void post(String url, JsonParams params, JsonResult result) {
        // Token and uid are read on each call, so a login or logout applies to the next post.
        String token = WRCApplication.getAppStore().getUserToken();
        // uid is written into the caller's own map, replacing any earlier uid entry, so the caller
        // sees it there afterwards.
        params.put("uid", WRCApplication.getAppStore().getUid());
        RequestBody body = RequestBody.create(params.toString(), MEDIA_TYPE_JSON);
        final Request request = new Request.Builder()
                .header("User-Token", token)
                .header("platform", "android")
                .url(url)
                .post(body)
                .build();
        // The result gets url, headers and params before the call is enqueued, so doResponse can
        // log them however soon the callback arrives.
        if (result != null) {
            result.setUrl(url);
            result.setHeaders(request.headers());
            result.setParams(params);
        }
        // Both callbacks run on an OkHttp thread, not the UI thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (result != null) {
                    result.doError(call, e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) throws IOException {
                // string() reads the whole body into memory and closes it. Without a result the
                // response is closed unread.
                if (result != null)
                    result.doResponse(response.code(), response.body().string());
                else
                    response.close();
            }
        });
    }

    /**
     * Without a result, failures are ignored and the response is closed unread.
     */
    public void post(String url, JsonParams params) {
        post(url, params, null);
    }
}
