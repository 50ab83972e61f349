/*
 * Carries one call, getState, across a Binder. A client gets an IServiceInterface from
 * asInterface: the service's own Stub when it lives in the same process, otherwise a Proxy. The
 * Proxy writes the interface token into a Parcel and transacts. The Stub's onTransact checks that
 * token, calls getState and writes the reply. Both sides must agree on DESCRIPTOR and the
 * transaction code, and the reply is laid out as an exception header, an int flag, then the Bundle
 * when the flag is 1.
 */
package com.galnevik.internal.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Binder interface of a service that reports its state as a Bundle. Written in the form the AIDL
 * tool gives for:
 * <pre>
 * interface IServiceInterface {
 *     Bundle getState();
 * }
 * </pre>
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IServiceInterface extends IInterface {

    /**
     * Base class for the service side.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    abstract class Stub extends Binder implements IServiceInterface {
        /**
         * This is the token the Proxy sends with writeInterfaceToken and the Stub checks with
         * enforceInterface, which throws SecurityException when they differ.
         */
        private static final String DESCRIPTOR = "com.galnevik.internal.common.IServiceInterface";

        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering this Stub under DESCRIPTOR lets queryLocalInterface return it, so
            // asInterface in the same process skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts the binder to the interface: the Stub itself in the same process, a Proxy
         * otherwise. Null for a null binder.
         */
        public static IServiceInterface asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IServiceInterface) {
                return (IServiceInterface) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    final Bundle result = getState();
                    reply.writeNoException();
                    // A null Bundle is sent as flag 0 with no body, so the Proxy can tell it apart
                    // from an empty Bundle.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    // Unknown codes fall back to Binder's default handling, which returns false.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IServiceInterface {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public Bundle getState() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                final Bundle result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    // This rethrows an exception the remote side wrote in place of
                    // writeNoException, before any result is read.
                    reply.readException();
                    // Reads in the order the Stub writes: the flag first, then the Bundle only
                    // when the flag is nonzero.
                    result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // reading throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    Bundle getState() throws RemoteException;
}
