/*
 * Declares the client-facing API of a chat service over Android Binder: connecting, logging in and
 * out, sending chat and status strings, setting an IM context, and registering four kinds of
 * callback. A client gets a ChatService through ChatServiceStub.asInterface; across processes that
 * yields a ChatServiceProxy, whose methods each write the interface token and their arguments,
 * send one numbered transaction synchronously and read back an exception marker and, for boolean
 * methods, an int. ChatServiceStub.onTransact decodes the same number, reads the arguments in the
 * same order and calls the subclass's implementation. The number per method, 1 to 17, is the wire
 * contract and must match on both sides.
 */
package cn.cyvetia.chat.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ChatService extends IInterface {

    /**
     * Transaction 10, undone by unregisterStatusListener as 11; a null listener crosses as a null
     * binder and reaches the service as null.
     */
    void registerStatusListener(AuthorizeListener listener) throws RemoteException;

    /**
     * Transaction 12, undone by 13; the service receives a ChatListener it can later call
     * onMessage on.
     */
    void registerChatListener(ChatListener listener) throws RemoteException;

    /**
     * Transaction 14, undone by 15; the service gets a MessageAckListener for reporting acks.
     */
    void registerMessageAckListener(MessageAckListener listener) throws RemoteException;

    /**
     * Transaction 16, undone by 17.
     */
    void registerMessageListener(MessageListener listener) throws RemoteException;

    void unregisterStatusListener(AuthorizeListener listener) throws RemoteException;

    void unregisterChatListener(ChatListener listener) throws RemoteException;

    void unregisterMessageAckListener(MessageAckListener listener) throws RemoteException;

    void unregisterMessageListener(MessageListener listener) throws RemoteException;

    /**
     * Transaction 1; like every method here it is synchronous, so the caller blocks until the
     * service's implementation returns.
     */
    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    /**
     * Transaction 4; the answer travels as an int, 1 for true and 0 for false.
     */
    boolean isConnected() throws RemoteException;

    /**
     * Transaction 5, with no arguments and no result.
     */
    void sendLogin() throws RemoteException;

    /**
     * Transaction 7; the boolean comes back from the service's own sendChatMessage.
     */
    boolean sendChatMessage(String data) throws RemoteException;

    /**
     * Transaction 6, the counterpart of sendLogin's 5.
     */
    void logout() throws RemoteException;

    /**
     * Transaction 3, numbered before isConnected's 4 although declared after it.
     */
    boolean isLoggedIn() throws RemoteException;

    /**
     * Transaction 8; same shape as sendChatMessage, one string in and a boolean out.
     */
    boolean sendStatusMessage(String data) throws RemoteException;

    /**
     * Transaction 9; imType is sent before imId.
     */
    void setImContext(int imType, String imId) throws RemoteException;

    /**
     * Base for the service-side implementation: a subclass supplies the ChatService methods and
     * this class turns each incoming transaction into a call to one of them.
     */
    abstract class ChatServiceStub extends Binder implements ChatService {

        public ChatServiceStub() {
            // The proxy writes this same descriptor as its token and every case checks it, so
            // changing it on one side alone makes every call fail enforceInterface.
            this.attachInterface(this, "cn.cyvetia.aidl.chat.intfs.IChat");
        }

        /**
         * Returns null for a null binder, the stub itself when it lives in this process, and
         * otherwise a new ChatServiceProxy on each call.
         */
        public static ChatService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("cn.cyvetia.aidl.chat.intfs.IChat");
            // A local object that is not a ChatService falls through to the proxy branch.
            return local != null && local instanceof ChatService ? (ChatService) local
                    : new ChatServiceProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            // Case order does not matter; only the numbers must match the proxy's transact calls,
            // e.g. 3 is isLoggedIn and 4 is isConnected.
            switch (code) {
                // Answers a request for the descriptor; this case checks no token and writes no
                // exception marker.
                case INTERFACE_TRANSACTION:
                    reply.writeString("cn.cyvetia.aidl.chat.intfs.IChat");
                    return true;
                case 1: {
                    // Each case checks the token first, so a parcel written for another interface
                    // throws here before any argument is read.
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    connect();
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    disconnect();
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    boolean result = this.isConnected();
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0; the proxy treats any nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 5: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    sendLogin();
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    logout();
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    boolean result = this.isLoggedIn();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 7: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    // readString gives null when the proxy wrote a null string, so the
                    // implementation can be called with null.
                    boolean result = sendChatMessage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 8: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    boolean result = sendStatusMessage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 9: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    // Java evaluates arguments left to right, so the int is read before the
                    // string. This matches the proxy, which writes imType and then imId.
                    // Swapping the reads would misparse the parcel.
                    setImContext(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 10: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    // asInterface returns null for a null binder, the caller's own object when it
                    // is in this process, and otherwise a fresh proxy, so the service gets a
                    // different proxy object on each call for the same remote listener.
                    registerStatusListener(AuthorizeListener.AuthorizeListenerStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 11: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    unregisterStatusListener(AuthorizeListener.AuthorizeListenerStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 12: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    registerChatListener(ChatListener.ChatListenerStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 13: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    // For a remote listener this proxy is a new object, not the one handed to
                    // registerChatListener, and the proxy keeps identity equals, so pairing the
                    // two needs asBinder() rather than equals.
                    unregisterChatListener(ChatListener.ChatListenerStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 14: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    registerMessageAckListener(MessageAckListener.MessageAckListenerStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 15: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    unregisterMessageAckListener(MessageAckListener.MessageAckListenerStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 16: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    registerMessageListener(MessageListener.MessageListenerStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 17: {
                    data.enforceInterface("cn.cyvetia.aidl.chat.intfs.IChat");
                    unregisterMessageListener(MessageListener.MessageListenerStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    break;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class ChatServiceProxy implements ChatService {

            /**
             * The remote service's binder; every method sends its transaction through it, and
             * asBinder hands it out.
             */
            private IBinder mRemote;

            ChatServiceProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void connect() throws RemoteException {
                // Each method takes its parcels from the pool and recycles both in finally, even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    // Flag 0 makes the call synchronous; transact throws RemoteException, such as
                    // DeadObjectException, if the service process has died.
                    mRemote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the stub wrote in place of writeNoException; on
                    // success it just consumes the marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isLoggedIn() throws RemoteException {
                // result is only set after readException succeeds, and any exception leaves before
                // the return, so a failed call never returns this default false.
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // Reads the int written after the no-exception marker; e.g. a stub result of
                    // true arrives as 1 and becomes true.
                    result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean isConnected() throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void sendLogin() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public boolean sendChatMessage(String data) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    // A null data is written as a null string and reaches the service's
                    // sendChatMessage as null.
                    _data.writeString(data);
                    mRemote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
            @Override
            public boolean sendStatusMessage(String data) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    // A null data travels as a null string, as in sendChatMessage.
                    _data.writeString(data);
                    mRemote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
            @Override
            public void setImContext(int imType, String imId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    // imType is written before imId, because the stub reads the int first.
                    _data.writeInt(imType);
                    _data.writeString(imId);
                    mRemote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void registerStatusListener(AuthorizeListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    // Sends the listener's binder, not the object; for a local stub that binder is
                    // the listener itself, and a null listener goes as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(10, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void unregisterStatusListener(AuthorizeListener listener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    // Sends the same binder that registration sent, so the service can pair the
                    // two calls by that binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(11, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void registerChatListener(ChatListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Code 12 matches case 12, which rebuilds the listener with
                    // ChatListenerStub.asInterface.
                    mRemote.transact(12, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void unregisterChatListener(ChatListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(13, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void registerMessageAckListener(MessageAckListener listener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Code 14 matches case 14 in onTransact; 15 is its removal.
                    mRemote.transact(14, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void unregisterMessageAckListener(MessageAckListener listener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(15, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void registerMessageListener(MessageListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Code 16; unregisterMessageListener uses 17.
                    mRemote.transact(16, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void unregisterMessageListener(MessageListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.cyvetia.aidl.chat.intfs.IChat");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(17, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
