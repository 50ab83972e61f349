/*
 * Source-retained annotation whose string constants name SSL and TLS protocol versions plus a
 * "Default" choice; it is gone at run time, so only its constant values remain.
 */
package com.galnevik.internal.common.netclient;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Retention(value = RetentionPolicy.SOURCE)
@Keep
@KeepPublicClassMembers
public @interface SslProtocol {
    String DEFAULT = "Default";
    String TLS = "TLS";
    String SSL = "SSL";
    String SSL_V3 = "SSLv3";
    String TLS_V1 = "TLSv1";
    String TLS_V11 = "TLSv1.1";
    String TLS_V12 = "TLSv1.2";
}
