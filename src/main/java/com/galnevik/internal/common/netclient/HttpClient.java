/*
 * Serves as the process-wide HTTP entry point around a single OkHttpClient, with optional recovery
 * from rejected server certificates. HttpRequest.execute fetches the singleton and calls execute.
 * When an HTTPS call fails with an SSLHandshakeException caused by a CertificateException and a
 * CertificateStorage exists, execute deletes the host's stored certificate and downloads a new one
 * from the host's registered URL. It then rebuilds the client from CertificateStorage's static
 * socket factory and retries once. execute, both setup methods and updateSslSocketFactory lock the
 * same instance, so requests run one at a time and client swaps never interleave with a call.
 * Static helpers create a cache and probe TCP or UDP reachability.
 */
package com.galnevik.internal.common.netclient;

import android.content.Context;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/*http client*/
@Keep
@KeepPublicClassMembers
public final class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();

    /**
     * Created lazily by getInstance.
     */
    private static HttpClient sInstance = null;

    /**
     * Replaced as a whole by setup and updateSslSocketFactory, never changed in place; each call
     * uses whatever instance is current.
     */
    private OkHttpClient         mOkHttpClient      = new OkHttpClient();
    /**
     * Stays null until setup(CertificateStorage.Builder), and stays null if that build fails,
     * which turns off certificate recovery.
     */
    private CertificateStorage   mCertificateCache  = null;


    /* use default http client */
    public final OkHttpClient.Builder newBuilder() {
        // The returned builder starts from the current client's settings; its changes apply only
        // after they are passed to setup.
        return mOkHttpClient.newBuilder();
    }

    /*set crafted http client*/
    public final synchronized void setup(@NonNull OkHttpClient.Builder builder) {
        mOkHttpClient = builder.build();
    }


    /*use https certificate management*/
    public final synchronized void setup(@NonNull CertificateStorage.Builder certStorageBuilder) {
        mCertificateCache = certStorageBuilder.build();
    }


    /*package*/
    final synchronized Response execute (@NonNull Request request,
                                         @Nullable CancellationSignal cancellationSignal) throws IOException {

        Response out;

        // The host is the key for the delete, the URL lookup and the load that follow.
        final String host = request.url().host();
        try {
            out = executeCall(request, cancellationSignal);
        } catch(Exception e) {
            // Plain HTTP failures, and any failure when no storage is set up, go straight to the
            // caller.
            if (!request.isHttps()  ||
                  mCertificateCache == null) {
                throw e;
            }


            if(!(e instanceof SSLHandshakeException)) {
                throw e;
            }


            Throwable cause = e.getCause();
            // Only a handshake failure caused by certificate rejection is recovered; other
            // handshake errors are rethrown.
            if(!(cause instanceof CertificateException)) {
                throw e;
            }


            if (mCertificateCache == null) {
                throw e;
            }

            /*удаляем сертификат для домена*/
            mCertificateCache.deleteCertificate(host);

            /*ищем адрес сертификата для домена*/
            HttpUrl certRequestUrl = mCertificateCache.getCertForHost(host);
            // The delete has already refreshed the static factory without this host's entry, so
            // the client is rebuilt before rethrowing.
            if (certRequestUrl == null) {
                 /*ничего не нашли...*/
                updateSslSocketFactory();

                throw e;
            }

            // The download runs on the current client, which still uses the socket factory from
            // before the delete. Any IOException here replaces the original error.
            Response certResponse = executeCall(new Request.Builder()
                                                        .url(certRequestUrl)
                                                        .build(),
                                                cancellationSignal);

            try {
                /*выгрузили сертификат и установить SslSocketFactory*/
                if (!mCertificateCache.loadCertificate(host, certResponse)) {
                    throw e;
                }

            } finally {
                // Rebuilds the client whether or not the load succeeded, because the static
                // factory changed either way. Closes the download response after its body stream
                // has been read.
                updateSslSocketFactory();
                Util.closeQuietly(certResponse);
            }

            /*one retry: if the handshake fails with the new certificate too, that error goes to the caller*/
            out = executeCall(request, cancellationSignal);
        }

        return out;
    }


    /**
     * Wraps the call in CancellableCall only when a signal is given; otherwise it runs a plain
     * blocking call.
     */
    private Response executeCall(@NonNull Request request,
                                 @Nullable CancellationSignal cancellationSignal) throws IOException {

        return cancellationSignal != null ?
                new CancellableCall(mOkHttpClient.newCall(request), cancellationSignal).execute() :
                mOkHttpClient.newCall(request).execute();
    }

    /*update SslSocketFactory - CertificateCache.updateSslSocketFactory already called*/
    private synchronized void updateSslSocketFactory() {
        // Rebuilding from the current client keeps its other settings. mSslSocketFactory is
        // non-null here, because a storage exists only after build published a factory.
        mOkHttpClient = mOkHttpClient
                .newBuilder()
                .sslSocketFactory(
                        CertificateStorage.mSslSocketFactory,
                        CertificateStorage.mX509TrustManager)
                .build();
    }


    //---- Utility methods ----

    public static HttpClient getInstance() {
        // Fast path once the instance exists; the synchronized block creates it at most once.
        if (sInstance != null) return sInstance;

        synchronized (HttpClient.class) {
            if (sInstance == null) sInstance = new HttpClient();
        }

        return sInstance;
    }


    public static Cache createCache(@NonNull Context context, int sizeInMegabytes) {
        // Converts megabytes to bytes, for example 10 becomes 10485760. Values of 2048 or more
        // overflow int.
        return new Cache(context.getCacheDir(), sizeInMegabytes * 1024 * 1024);
    }

    public static boolean isTCPHostAvailability(String host, int port, int timeoutMs) {
        boolean bAvailable = false;
        Socket sock = new Socket();
        try {
            // Returns true only if a TCP connection opens within timeoutMs; the socket is closed
            // in every case.
            sock.connect(new InetSocketAddress(host, port), timeoutMs);
            bAvailable = true;

        } catch(IOException e) {
            Log.w(TAG, e);

        } finally {
            try {
                sock.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        return bAvailable;
    }


    public static boolean isUDPHostAvailability(String host, int port) {
        boolean bAvailable = false;
        try {
            DatagramSocket sock = new DatagramSocket();
            try {
                // Connecting a datagram socket sends no packet. It only fixes the peer, so true
                // means the address was usable, not that anything answered.
                sock.connect(new InetSocketAddress(host, port));
                bAvailable = true;

            } catch (SocketException e) {
                Log.w(TAG, e);

            } finally {
                sock.close();
            }

        } catch(SocketException e) {
            Log.w(TAG, e);
        }

        return bAvailable;
    }

    private static void logHttpGeneral(String    tag,
                                       String    url,
                                       String    method,
                                       int       code,
                                       String    msg,
                                       long      timing) {


        String format = "%s (%s %d-%s %dms)";
        // Only code 200 logs at INFO and every other code logs at WARN. For example ("u", "GET",
        // 200, "OK", 35) prints "u (GET 200-OK 35ms)".
        boolean success = code == HttpsURLConnection.HTTP_OK;

        Log.println(
                success ? Log.INFO : Log.WARN,
                "HTTP ("+tag + ')',
                String.format(Locale.ENGLISH, format, url, method, code, msg, timing));
    }

    private static void logHttpHeaders(String tag, Map<String, List<String>> headers, boolean response) {
        Log.println(Log.VERBOSE, "HTTP ("+tag + ')',
                " === " + (response? "ContentResponse": "UriRequest") + " Headers: === ");

        for(Map.Entry<String, List<String>> entity : headers.entrySet()) {

            final String KEY = entity.getKey();
            // An entry with a null or empty key, such as a status line, is printed as its value
            // alone.
            if(!TextUtils.isEmpty(KEY)){
                Log.println(Log.VERBOSE,
                        "HTTP (" + tag + ')',
                        String.format(Locale.ENGLISH, "\t\t%s: %s", entity.getKey(), entity.getValue())
                );
            } else {
                Log.println(Log.VERBOSE,
                        "HTTP (" + tag + ')',
                        String.format(Locale.ENGLISH, "\t\t%s", entity.getValue())
                );
            }

        }
    }

    private static void logHttpPostBody(String tag, String body) {
        Log.println(Log.VERBOSE, "HTTP (" + tag + ')', " === Post Body: === ");
        Log.println(Log.VERBOSE, "HTTP (" + tag + ')', "\t\t" + body);
    }
}
