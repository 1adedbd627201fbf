/*
 * Lets a client fetch further binders by an int code over Android Binder IPC. ChatBinderPoolStub
 * is the serving side: its onTransact unpacks transaction 1, calls the subclass's getBinder and
 * writes the returned binder into the reply. ChatBinderPoolProxy is the calling side: it writes
 * the interface token and the code, sends transaction 1 synchronously and reads the binder back.
 * asInterface chooses between them, returning the stub itself when the binder lives in the same
 * process and a new proxy otherwise. Both sides must agree on the descriptor string, the
 * transaction number and the write/read order.
 */
package cn.cyvetia.chat.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ChatBinderPool extends IInterface {

    IBinder getBinder(int binderCode) throws RemoteException;

    abstract class ChatBinderPoolStub extends Binder implements ChatBinderPool {
        public ChatBinderPoolStub() {
            // Registers this object under the descriptor, so queryLocalInterface in asInterface
            // finds it when caller and stub share a process.
            this.attachInterface(this, "cn.cyvetia.aidl.chat.intfs.IChatBinderPool");
        }

        public static ChatBinderPool asInterface(IBinder binder) {// 代理
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("cn.cyvetia.aidl.chat.intfs.IChatBinderPool");
            return local != null && local instanceof ChatBinderPool ? (ChatBinderPool) local
                    : new ChatBinderPoolProxy(binder);
        }

        @Override
        public IBinder asBinder() {// 服务端返回自身
            return (IBinder) this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("cn.cyvetia.aidl.chat.intfs.IChatBinderPool");
                    return true;
                }
                case 1: {
                    // Throws if the caller did not write this descriptor as its token, so a parcel
                    // meant for another interface is rejected before anything is read.
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChatBinderPool");
                    IBinder result = this.getBinder(data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class ChatBinderPoolProxy implements ChatBinderPool {

            private IBinder mRemote;

            ChatBinderPoolProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder getBinder(int binderCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder iBinder = null;
                try {
                    data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChatBinderPool");
                    data.writeInt(binderCode);
                    mRemote.transact(1, data, reply, 0);
                    // Rethrows an exception the stub reported in place of writeNoException, so
                    // readStrongBinder only runs on success, while the finally still recycles both
                    // parcels.
                    reply.readException();
                    iBinder = reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return iBinder;
            }
        }
    }
}
