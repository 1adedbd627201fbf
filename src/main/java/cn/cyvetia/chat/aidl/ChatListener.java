/*
 * Defines a one-method callback that carries a string message across processes over Android
 * Binder. When the listener lives in another process, ChatListenerProxy writes the interface token
 * and the string, sends transaction 1 and waits for the reply, and ChatListenerStub.onTransact
 * checks the token, reads the string back and calls the subclass's onMessage. asInterface returns
 * the stub itself for an in-process binder, so such calls skip the parcels, and a new proxy
 * otherwise.
 */
package cn.cyvetia.chat.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ChatListener extends IInterface {

    void onMessage(String message) throws RemoteException;

    abstract class ChatListenerStub extends Binder implements ChatListener {

        public ChatListenerStub() {
            this.attachInterface(this, "cn.cyvetia.aidl.chat.intfs.IChatListener");
        }

        public static ChatListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("cn.cyvetia.aidl.chat.intfs.IChatListener");
            return local != null && local instanceof ChatListener ? (ChatListener) local
                    : new ChatListenerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("cn.cyvetia.aidl.chat.intfs.IChatListener");
                    return true;
                case 1: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChatListener");
                    // readString yields null when the proxy wrote a null message.
                    String message = data.readString();
                    // For a call from another process this runs on a binder thread of the
                    // listener's process, not on its main thread.
                    onMessage(message);
                    reply.writeNoException();
                    return true;
                }
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class ChatListenerProxy implements ChatListener {

            private IBinder mRemote;

            ChatListenerProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChatListener");
                    _data.writeString(message);
                    // Flag 0 makes the call synchronous: the sender blocks until the listener's
                    // onMessage returns, so a slow listener stalls the sender.
                    mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
