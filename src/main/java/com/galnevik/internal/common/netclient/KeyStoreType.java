/*
 * String constants for the key store types accepted by
 * CertificateStorage.Builder.withKeyStoreType, checked in source only.
 */
package com.galnevik.internal.common.netclient;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Retention(RetentionPolicy.SOURCE)
@Keep
@KeepPublicClassMembers
public @interface KeyStoreType {
    String JKS    = "jks";
    String PKCS12 = "pkcs12";
    String JCEKS  = "jceks";
    String DKS    = "dks";
}
