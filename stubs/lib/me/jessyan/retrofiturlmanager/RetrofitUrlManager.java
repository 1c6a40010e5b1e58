// Stand-in for RetrofitUrlManager (me.jessyan.retrofiturlmanager): per-request host switching.
// A request carrying the header "Domain-Name: <name>" loses that header and is sent to the URL
// registered under <name> by putDomain: its scheme, host and port replace the request's, and a
// path of the registered URL (e.g. "https://host/api/") is put in front of the request's path.
// Requests without the header pass unchanged.
package me.jessyan.retrofiturlmanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class RetrofitUrlManager {
    public static final String DOMAIN_NAME = "Domain-Name";

    private static final RetrofitUrlManager INSTANCE = new RetrofitUrlManager();

    private final Map<String, HttpUrl> domains = new ConcurrentHashMap<>();
    private final Interceptor interceptor = chain -> chain.proceed(processRequest(chain.request()));

    private RetrofitUrlManager() {
    }

    public static RetrofitUrlManager getInstance() {
        return INSTANCE;
    }

    /** Registers (or replaces) the URL requests naming domainName are sent to. */
    public void putDomain(String domainName, String domainUrl) {
        domains.put(domainName, HttpUrl.get(domainUrl));
    }

    /** The URL registered under domainName, or null. */
    public HttpUrl fetchDomain(String domainName) {
        return domains.get(domainName);
    }

    /** Adds the host-switching interceptor to builder and returns builder. */
    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addInterceptor(interceptor);
    }

    private Request processRequest(Request request) {
        String domainName = request.header(DOMAIN_NAME);
        if (domainName == null) {
            return request;
        }
        Request.Builder newRequest = request.newBuilder().removeHeader(DOMAIN_NAME);
        HttpUrl domain = fetchDomain(domainName);
        if (domain == null) {
            return newRequest.build();
        }
        HttpUrl.Builder url = request.url().newBuilder()
                .scheme(domain.scheme())
                .host(domain.host())
                .port(domain.port());
        StringBuilder basePath = new StringBuilder();
        for (String segment : domain.encodedPathSegments()) {
            if (!segment.isEmpty()) {
                basePath.append('/').append(segment);
            }
        }
        if (basePath.length() > 0) {
            url.encodedPath(basePath + request.url().encodedPath());
        }
        return newRequest.url(url.build()).build();
    }
}
