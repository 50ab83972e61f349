/*
 * Keeps a key store of trusted certificates in a file in the app's files directory, and rebuilds a
 * process-wide SSL socket factory and X509 trust manager from it whenever entries change.
 * Builder.build opens the file, or starts an empty store if it is missing, and publishes the first
 * factory. It returns a storage only if both steps succeed. Each host maps to an alias made by
 * hashing its name. Loading or deleting a certificate changes the entry under that alias, rewrites
 * the file and refreshes the two static fields, which HttpClient then reads to rebuild its
 * OkHttpClient. A host-to-URL map records where each host's certificate can be downloaded.
 */
package com.galnevik.internal.common.netclient;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.internal.Util;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepClassMembers
public final class CertificateStorage {
    /**
     * Written only by updateSslSocketFactory and read by HttpClient when it rebuilds its client.
     * Both stay null until the first successful refresh, and volatile makes a new value visible to
     * other threads.
     */
    static volatile X509TrustManager mX509TrustManager  = null;
    static volatile SSLSocketFactory mSslSocketFactory  = null;


    private static final String DEFAULT_CERTIFICATE_TYPE             = "X.509";
    private static final String DEFAULT_KEYSTORE_FILE_NAME           = "keystore";
    private static final String DEFAULT_SSL_PROTOCOL                 = "TLS";
    private static final String DEFAULT_KEYSTORE_FILE_PASS           = "12345678";
    private static final String DEFAULT_HASH_ALGORITHM               = "MD5";
    /**
     * The alias is the digest's magnitude printed in base 36, using digits and lowercase letters.
     */
    private static final int RADIX                                  = 36;
    private static final String DEFAULT_KEYSTORE_TYPE                = KeyStore.getDefaultType();
    private static final String DEFAULT_TRUST_MANAGEMENT_ALGORITHM   = TrustManagerFactory.getDefaultAlgorithm();

    private static final String TAG = "CertificateCache";


    @NonNull
    private final CertificateFactory                 mCertificateFactory;


    @NonNull
    private final KeyStore                           mKeyStore;
    @NonNull
    private final File                               mKeyStoreFile;
    @NonNull
    private final String                             mKeyStorePass;
    @NonNull
    private final String                             mKeyStoreName;
    @NonNull
    private final String                             mSslProtocol;

    @NonNull
    private final ArrayMap<String, HttpUrl>   mSslHostsMap;
    /**
     * Holds one cached MessageDigest per algorithm name, so generateAlias calls getInstance only
     * once per name.
     */
    private final HashMap<String, MessageDigest>      mMessageDigests   = new HashMap<>();

    @NonNull
    private final String mHashAlgorithm;


    /**
     * Only stores its collaborators; Builder.build has already opened the key store and published
     * the socket factory.
     */
    public CertificateStorage(@NonNull KeyStore keyStore,
                              @NonNull String keyStoreName,
                              @NonNull String keyStorePass,
                              @NonNull CertificateFactory certificateFactory,
                              @NonNull File keyStoreFile,
                              @NonNull String sslProtocol,
                              @NonNull String hashAlgorithm,
                              @NonNull ArrayMap<String, HttpUrl> sslHostsMap) {


        mKeyStore       = keyStore;
        mKeyStoreName   = keyStoreName;
        mKeyStorePass   = keyStorePass;
        mKeyStoreFile   = keyStoreFile;
        mSslProtocol    = sslProtocol;
        mHashAlgorithm  = hashAlgorithm;

        mCertificateFactory = certificateFactory;

        mSslHostsMap        = sslHostsMap;
    }



     /*package*/ final boolean loadCertificate(@NonNull String host, @NonNull Response response){

         // The alias comes from the host, so a later deleteCertificate(host) removes this same
         // entry. The body stream is not closed here; HttpClient closes the whole response
         // afterwards.
         return insertCertificate(mCertificateFactory,
                  mKeyStore,
                                  generateAlias(host, mHashAlgorithm),
                                  mKeyStoreName,
                                  mKeyStorePass,
                                  mKeyStoreFile,
                                  mSslProtocol,
                                  response.body().byteStream());
     }




     /*package*/ final String deleteCertificate(@NonNull String host){
         // Returns the alias only when the entry was removed and the file save and factory refresh
         // both succeeded; otherwise returns null.
         String id = generateAlias(host, mHashAlgorithm);

         return deleteCertificate(mKeyStore, id, mKeyStoreName, mKeyStorePass, mKeyStoreFile, mSslProtocol)
                 ? id : null;
     }

    /**
     * With an empty algorithm the alias is the host's String.hashCode in decimal; for example "a"
     * gives "97". Otherwise the host's bytes, in the platform default charset, are digested. The
     * digest is read as a signed BigInteger and its absolute value is printed in base 36. An
     * unknown algorithm falls back to the hashCode form, so the same host always yields the same
     * alias under one configuration.
     */
    @NonNull
    private String generateAlias(@NonNull String host, @NonNull String hashAlgorithm) {
        String id;
        if (TextUtils.isEmpty(hashAlgorithm)) {
            id = String.valueOf(host.hashCode());
        } else {
            try{
                MessageDigest md = mMessageDigests.get(hashAlgorithm);
                if(md == null) {
                    md = MessageDigest.getInstance(hashAlgorithm);
                    mMessageDigests.put(hashAlgorithm, md);
                }

                md.update(host.getBytes());
                // digest() finishes and resets the cached instance, so the next call starts fresh.
                // The bytes are two's complement, which is why abs() is needed before formatting.
                BigInteger bi = new BigInteger(md.digest());
                id = bi.abs().toString(RADIX);

            } catch (NoSuchAlgorithmException e) {
                id = String.valueOf(host.hashCode());
            }
        }
        return id;
    }



    /**
     * Overwrites keyStoreFile with the whole store, protected by keyStorePass. Returns false if
     * the file cannot be opened or store() throws, and the stream is closed in either case.
     */
    @VisibleForTesting
    private static boolean saveKeyStore(@NonNull String keyStoreName,
                                       @NonNull String keyStorePass,
                                       @NonNull File keyStoreFile,
                                       @NonNull KeyStore targetKeyStore) {

        try {
            BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(keyStoreFile), 1024);
            try {
                targetKeyStore.store(out, keyStorePass.toCharArray());
            } catch (Exception e) {
                Log.w(TAG, e);
                return false;
            } finally {
                Util.closeQuietly(out);
            }

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * When the file does not exist, inputStream stays null, and KeyStore.load with a null stream
     * creates an empty store, which is the first-run path. A wrong type, wrong password or
     * unreadable file is logged and yields null.
     */
    @Nullable
    @VisibleForTesting
    static KeyStore openKeyStore(@NonNull String keyStoreName,
                                         @NonNull String keyStorePass,
                                         @NonNull File keyStoreFile,
                                         @NonNull String keyStoreType) {
        InputStream inputStream = null;
        KeyStore keyStore = null;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(keyStoreFile), 1024);
        } catch (FileNotFoundException e) {
             /* no file yet - an empty key store is created */
        }


        try {
            keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(inputStream, keyStorePass.toCharArray());

        } catch (Exception e) {
            Log.w(TAG, e);
            keyStore = null;
        }

        Util.closeQuietly(inputStream);
        return keyStore;
    }

    /**
     * The && makes the factory refresh run only after a successful save. If writing fails, the
     * static factory keeps its older contents even though the in-memory store has already changed.
     */
    @VisibleForTesting
    static boolean updateKeyStore(@NonNull String keyStoreName,
                                  @NonNull String keyStorePass,
                                  @NonNull File keyStoreFile,
                                  @NonNull KeyStore targetKeyStore,
                                  @NonNull String sslProtocol) {

        return saveKeyStore(keyStoreName, keyStorePass, keyStoreFile, targetKeyStore) &&
               updateSslSocketFactory(sslProtocol, targetKeyStore);
    }

    /**
     * The trust managers come from this key store alone, so the resulting factory trusts exactly
     * its certificates. The statics are replaced only when both the trust manager factory and the
     * SSL context are built; on any failure they keep their previous values and the method returns
     * false.
     */
    @VisibleForTesting
    static boolean updateSslSocketFactory(@NonNull String sslProtocol, @NonNull KeyStore targetKeyStore) {

        TrustManagerFactory trustManagerFactory = getTrustManagerFactory(targetKeyStore);
        if (trustManagerFactory != null) {
            SSLContext sslContext = getSslContext(trustManagerFactory, sslProtocol);
            if (sslContext != null) {
                mSslSocketFactory   = sslContext.getSocketFactory();
                mX509TrustManager   = getFirstX509TrustManager(trustManagerFactory.getTrustManagers());
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first X509TrustManager in array order, or null when the array holds none.
     */
    private static X509TrustManager getFirstX509TrustManager(@NonNull TrustManager[] managers) {
        X509TrustManager out = null;
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) {
                out = (X509TrustManager)manager;
                break;
            }
        }

        return out;
    }

    @Nullable
    private static TrustManagerFactory getTrustManagerFactory(@NonNull KeyStore targetKeyStore) {
        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(targetKeyStore);
        } catch (GeneralSecurityException e) {
            Log.w(TAG, e);
            trustManagerFactory = null;
        }

        return trustManagerFactory;
    }

    @Nullable
    private static SSLContext getSslContext(@NonNull TrustManagerFactory tmf, @NonNull String sslProtocol) {
        SSLContext sslContext = null;
        try {
            sslContext =  SSLContext.getInstance(sslProtocol);
            // Null key managers mean no client certificate is presented; a new SecureRandom is
            // used for each context.
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

        } catch (GeneralSecurityException e) {
            Log.w(TAG, e);
            sslContext = null;
        }

        return sslContext;
    }

    /**
     * Parses one certificate from the stream and stores it under generatedId, replacing any
     * earlier entry with that alias. A parse or store error returns false before the file is
     * touched; CertificateException and KeyStoreException are both GeneralSecurityExceptions.
     */
    @VisibleForTesting
    static boolean insertCertificate(@NonNull CertificateFactory certificateFactory,
                             @NonNull KeyStore keyStore,
                             @NonNull String generatedId,
                             @NonNull String keyStoreName,
                             @NonNull String keyStorePass,
                             @NonNull File keyStoreFile,
                             @NonNull String sslProtocol,
                             @NonNull InputStream certStream) {
        try {
            Certificate cert = certificateFactory.generateCertificate(certStream);
            keyStore.setCertificateEntry(generatedId, cert);
        } catch (GeneralSecurityException e) {
            Log.w(TAG, e);
            return false;
        }
        return updateKeyStore(keyStoreName, keyStorePass, keyStoreFile, keyStore, sslProtocol);
    }

    /**
     * A KeyStoreException from the removal returns false without saving. Otherwise the result is
     * that of the save and refresh.
     */
    @VisibleForTesting
    static boolean deleteCertificate(@NonNull KeyStore keyStore,
                                     @NonNull String generatedId,
                                     @NonNull String keyStoreName,
                                     @NonNull String keyStorePass,
                                     @NonNull File keyStoreFile,
                                     @NonNull String sslProtocol) {
        try {
            keyStore.deleteEntry(generatedId);
        } catch (KeyStoreException e) {
            Log.w(TAG, e);
            return false;
        }

        return updateKeyStore(keyStoreName, keyStorePass, keyStoreFile, keyStore, sslProtocol);
    }


    /*package*/ final HttpUrl getCertForHost(@NonNull String host) {
        // Exact lookup on the host string given to Builder.withHttpsHost; returns null for a host
        // that was never registered.
        return mSslHostsMap.get(host);
    }



    /**
     * Collects settings whose defaults come from the outer constants; only build touches files and
     * security providers.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder {
        @NonNull
        private final Context mContext;

        private String          mKeyStoreName               = DEFAULT_KEYSTORE_FILE_NAME;
        private String          mKeyStorePass               = DEFAULT_KEYSTORE_FILE_PASS;
        private String          mSslProtocol                = DEFAULT_SSL_PROTOCOL;
        private String          mKeyStoreType               = DEFAULT_KEYSTORE_TYPE;
        private String          mCertificateType            = DEFAULT_CERTIFICATE_TYPE;
        private String          mHashAlgorithm              = DEFAULT_HASH_ALGORITHM;
        private String          mTrustManagementAlgorithm   = DEFAULT_TRUST_MANAGEMENT_ALGORITHM;

        /**
         * Passed by reference to the built storage, so hosts added after build still become
         * visible through getCertForHost.
         */
        private ArrayMap<String, HttpUrl> mSslHostsMap = new ArrayMap<>();


        public Builder(@NonNull Context context) {
            // Keeps the application context, not the caller's context; it is used only for
            // getFilesDir.
            mContext = context.getApplicationContext();
        }

        /**
         * Returns null if the certificate type is unknown, the key store cannot be opened, or the
         * first factory refresh fails. On success the static socket factory and trust manager have
         * already been replaced.
         */
        @Nullable
        /*package*/ final CertificateStorage build() {

            CertificateStorage certStorage = null;

            CertificateFactory certFact = null;
            try {
                certFact = CertificateFactory.getInstance(mCertificateType);
            } catch (CertificateException e) {
                Log.w(TAG, e);
            }

            if (certFact != null) {
                // The file name is the store name plus the lowercased type; for example, name
                // "keystore" with type KeyStoreType.PKCS12 gives "keystore.pkcs12".
                File keyStoreFile = new File(mContext.getFilesDir(),
                        mKeyStoreName + "." + mKeyStoreType.toLowerCase(Locale.US));

                // The password must match the one the file was saved with; otherwise this returns
                // null and build returns null.
                KeyStore keyStore = openKeyStore(mKeyStoreName, mKeyStorePass, keyStoreFile, mKeyStoreType);

                if (keyStore != null &&
                        CertificateStorage.updateSslSocketFactory(mSslProtocol, keyStore)) {

                    certStorage = new CertificateStorage(
                            keyStore,
                            mKeyStoreName,
                            mKeyStorePass,
                            certFact,
                            keyStoreFile,
                            mSslProtocol,
                            mHashAlgorithm,
                            mSslHostsMap
                    );
                }
            }

            return certStorage;
        }


        public final Builder withKeyStoreName(@NonNull String name) {
            mKeyStoreName = name;
            return this;
        }

        public final Builder withKeyStorePass(@NonNull String pass) {
            mKeyStorePass = pass;
            return this;
        }

        /**
         * Meant to take a KeyStoreType constant. That annotation exists only in source, so nothing
         * checks the value at runtime.
         */
        public final Builder withKeyStoreType(@NonNull @KeyStoreType String type) {
            mKeyStoreType = type;
            return this;
        }

        public final Builder withCertificateType(@NonNull String type) {
            mCertificateType = type;
            return this;
        }

        public final Builder withHashAlgorithm(@NonNull String algorithm) {
            mHashAlgorithm = algorithm;
            return this;
        }

        public final Builder withTrustManagementAlgorithm(@NonNull String algorithm) {
            mTrustManagementAlgorithm = algorithm;
            return this;
        }

        public final Builder withSslProtocol(@NonNull String protocol) {
            mSslProtocol = protocol;
            return this;
        }

        public final Builder withHttpsHost(@NonNull String host, @NonNull String url) {
            // The key must be in the form request.url().host() returns, for example "example.com"
            // with no scheme or port. A URL that HttpUrl.parse rejects is stored as null and then
            // behaves like an unregistered host.
            mSslHostsMap.put(host, HttpUrl.parse(url));
            return this;
        }
    }
}
