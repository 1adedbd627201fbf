package cn.cyvetia.chat.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback through which the service reports a status string for a message id. A client registers
 * it with registerMessageAckListener.
 */
public interface MessageAckListener extends IInterface {

    void onMessageAck(int msgId, String status) throws RemoteException;

    abstract class MessageAckListenerStub extends Binder implements MessageAckListener {

        public MessageAckListenerStub() {
            this.attachInterface(this, "cn.cyvetia.aidl.chat.intfs.IMessageAckListener");
        }

        public static MessageAckListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("cn.cyvetia.aidl.chat.intfs.IMessageAckListener");
            return local != null && local instanceof MessageAckListener ? (MessageAckListener) local
                    : new MessageAckListenerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            // Case order is free. Code 1 only has to match the transact code the proxy uses.
            switch (code) {
                case 1: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IMessageAckListener");
                    // Java evaluates arguments left to right, so msgId is read before status. This
                    // matches the proxy's write order.
                    onMessageAck(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("cn.cyvetia.aidl.chat.intfs.IMessageAckListener");
                    return true;
                }
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class MessageAckListenerProxy implements MessageAckListener {

            private IBinder mRemote;

            MessageAckListenerProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onMessageAck(int msgId, String status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IMessageAckListener");
                    data.writeInt(msgId);
                    data.writeString(status);
                    // Two-way call: the caller waits until onMessageAck returns on the other side,
                    // and a dead receiver throws RemoteException.
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
