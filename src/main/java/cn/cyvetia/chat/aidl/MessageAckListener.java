/*
 * Carries an ack callback across processes over Android Binder. For a listener in another process,
 * MessageAckListenerProxy writes the token, the status int and the data string and sends
 * transaction 1 synchronously; MessageAckListenerStub.onTransact checks the token, reads both
 * values back in the same order and calls the subclass's onMessageAck. asInterface returns the
 * stub itself for an in-process binder and a new proxy otherwise, so in-process calls skip the
 * parcels entirely.
 */
package cn.cyvetia.chat.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback through which the service reports a message ack: its status code and its data object as
 * a JSON string (null when the ack has none). A client registers it with
 * registerMessageAckListener.
 */
public interface MessageAckListener extends IInterface {

    void onMessageAck(int status, String data) throws RemoteException;

    abstract class MessageAckListenerStub extends Binder implements MessageAckListener {

        public MessageAckListenerStub() {
            // The proxy writes this same descriptor, case 1 checks it and INTERFACE_TRANSACTION
            // returns it, so all three must match.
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

            switch (code) {
                case 1: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IMessageAckListener");
                    // Java evaluates arguments left to right, so the status int is read before the
                    // data string. This matches the proxy's write order.
                    onMessageAck(data.readInt(), data.readString());
                    // Only reached when onMessageAck returns normally; the proxy's readException
                    // then consumes this marker and returns.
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
            public void onMessageAck(int status, String data) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IMessageAckListener");
                    request.writeInt(status);
                    // A null data is written as a null string, and readString on the stub side
                    // gives null back, matching an ack with no data object.
                    request.writeString(data);
                    // Flag 0 keeps the call synchronous, so the caller waits until the listener's
                    // onMessageAck returns.
                    mRemote.transact(1, request, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }
}
