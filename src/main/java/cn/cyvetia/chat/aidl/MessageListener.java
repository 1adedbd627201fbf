/*
 * Defines a no-argument notification callback over Android Binder. MessageListenerProxy sends
 * transaction 1 carrying only the interface token, and MessageListenerStub.onTransact checks that
 * token and calls the subclass's onNewMessage. asInterface returns the local stub when the binder
 * lives in the same process and a new proxy otherwise. The call carries no payload, only the
 * signal that the event happened.
 */
package cn.cyvetia.chat.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MessageListener extends IInterface {

    void onNewMessage() throws RemoteException;

    abstract class MessageListenerStub extends Binder implements MessageListener {
        public MessageListenerStub() {
            // Registering under this descriptor lets queryLocalInterface in asInterface return
            // this object to in-process callers.
            this.attachInterface(this, "cn.cyvetia.aidl.chat.intfs.IMessageListener");
        }

        public static MessageListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("cn.cyvetia.aidl.chat.intfs.IMessageListener");
            return local != null && local instanceof MessageListener ? (MessageListener) local
                    : new MessageListenerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IMessageListener");
                    // For a call from another process this runs on a binder thread of the
                    // listener's process.
                    onNewMessage();
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("cn.cyvetia.aidl.chat.intfs.IMessageListener");
                    return true;
                }
                default: {
                    break;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class MessageListenerProxy implements MessageListener {

            private IBinder mRemote;

            MessageListenerProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onNewMessage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IMessageListener");
                    mRemote.transact(1, data, reply, 0);
                    // Even with no result the reply is read, so the marker the stub wrote is
                    // consumed and any exception the reply reports is rethrown here.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
