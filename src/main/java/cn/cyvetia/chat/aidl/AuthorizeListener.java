/*
 * Defines a binder callback that reports how an authorization ended: success, failure with an
 * error code, or timeout. The nested stub is the receiving side: it unpacks incoming transactions
 * and calls the three methods on the local implementation. Its private proxy is the sending side:
 * each method writes an interface token and any arguments into a parcel and transacts with the
 * remote binder. Both sides must agree on the descriptor string and on codes 1, 2 and 3, one code
 * per callback.
 */
package cn.cyvetia.chat.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AuthorizeListener extends IInterface {
    void onAuthorized() throws RemoteException;

    void onAuthorizeFailed(int errcode) throws RemoteException;

    void onAuthorizeTimeout() throws RemoteException;

    /**
     * Subclasses implement the three callbacks. Attaching the descriptor in the constructor lets
     * queryLocalInterface find this object when the caller runs in the same process.
     */
    abstract class AuthorizeListenerStub extends Binder implements AuthorizeListener {
        public AuthorizeListenerStub() {
            this.attachInterface(this, "cn.cyvetia.aidl.chat.intfs.IAuthorizeListener");
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a proxy that forwards calls across processes.
         */
        public static AuthorizeListener asInterface(IBinder obj) {
            AuthorizeListener result = null;
            if (obj != null) {
                IInterface listener = obj.queryLocalInterface("cn.cyvetia.aidl.chat.intfs.IAuthorizeListener");
                if (listener != null && (listener instanceof AuthorizeListener)) {
                    result = (AuthorizeListener) listener;
                } else {
                    result = new AuthorizeListenerProxy(obj);
                }
            }
            return result;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean res = true;
            // Each numbered case checks the interface token the proxy wrote before calling the
            // matching method. It then writes an empty exception header so the proxy's
            // readException returns normally.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("cn.cyvetia.aidl.chat.intfs.IAuthorizeListener");
                    break;
                case 1:
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IAuthorizeListener");
                    this.onAuthorized();
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IAuthorizeListener");
                    // Reads exactly one int, matching the single writeInt in the proxy's
                    // onAuthorizeFailed.
                    this.onAuthorizeFailed(data.readInt());
                    reply.writeNoException();
                    break;
                case 3:
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IAuthorizeListener");
                    this.onAuthorizeTimeout();
                    reply.writeNoException();
                    break;
                default:
                    // Codes the stub does not know go to Binder's default handling.
                    res = super.onTransact(code, data, reply, flags);
                    break;
            }
            return res;
        }

        private static class AuthorizeListenerProxy implements AuthorizeListener {
            private IBinder mRemote;

            AuthorizeListenerProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onAuthorized() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IAuthorizeListener");
                    // Flag 0 makes the call synchronous, so it blocks until the remote side
                    // replies. readException then rethrows any exception the stub reported.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onAuthorizeFailed(int errcode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IAuthorizeListener");
                    data.writeInt(errcode);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAuthorizeTimeout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IAuthorizeListener");
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
