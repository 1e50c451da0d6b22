/*
 * A Binder interface with two calls, getAddress and saveFDNInfo, split into a service side and a
 * client side. Stub is the service side: onTransact checks the interface token, reads the
 * arguments in the order Proxy wrote them, calls the implementation and writes the result. Proxy
 * is the client side: it writes the token and arguments, makes a blocking transact and reads the
 * reply. asInterface returns the local Stub when the binder lives in the same process and wraps it
 * in a Proxy otherwise. Transaction codes and the order of parcel fields must match on both sides.
 */
package com.albetor.sdk.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.albetor.sdk.proxy.Address;

public interface IFdnService extends android.os.IInterface {
    public abstract boolean saveFDNInfo(String tag, String content) throws android.os.RemoteException;

    public abstract Address getAddress() throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IFdnService {
        private static final String DESCRIPTOR = "com.albetor.sdk.aidl.IFdnService";

        /**
         * Both sides use these constants, so the numbering only has to stay unique; it does not
         * depend on the order the methods are declared in.
         */
        private static final int TRANSACTION_getAddress = IBinder.FIRST_CALL_TRANSACTION;

        private static final int TRANSACTION_saveFDNInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in its own
            // process, so those calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFdnService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards against another local interface registered under the
            // same descriptor.
            if (iin != null && (iin instanceof IFdnService)) {
                return (IFdnService) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface name with the descriptor.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getAddress: {
                    // Throws a SecurityException when the caller's token does not match the
                    // descriptor, before any arguments are read.
                    data.enforceInterface(DESCRIPTOR);
                    Address _result = this.getAddress();
                    reply.writeNoException();
                    // Writes an int flag before the object: 1 means an Address follows, 0 means
                    // null, and Proxy.getAddress reads it the same way.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_saveFDNInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    boolean _result = saveFDNInfo(_arg0, _arg1);
                    reply.writeNoException();
                    // The boolean goes across as an int, 1 or 0, and the proxy treats any nonzero
                    // value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling, which reports them as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements IFdnService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            private static String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public final boolean saveFDNInfo(String tag, String content) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(content);
                    // Flags 0 make this a synchronous call that blocks until the service has
                    // written its reply.
                    remote.transact(TRANSACTION_saveFDNInfo, _data, _reply, 0);
                    // Rethrows on the client any exception the service side wrote in place of
                    // writeNoException.
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // reading the reply throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final Address getAddress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Address _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getAddress, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        // Address.CREATOR has to read fields in the same order
                        // Address.writeToParcel wrote them on the service side.
                        _result = Address.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }

}
