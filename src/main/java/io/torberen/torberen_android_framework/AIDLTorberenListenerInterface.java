/*
 * Carries call, network, media and UI events from one process to a callback object in another over
 * Binder. A holder of an IBinder calls Stub.asInterface. If the binder is a Stub in the same
 * process, it gets that object and calls run directly. Otherwise it gets a Proxy that writes the
 * interface token and the arguments into a parcel and transacts with the code for that callback.
 * On the receiving side Stub.onTransact checks the token, rebuilds the arguments in the same
 * order, invokes the method a Stub subclass implements, and writes a success header that the Proxy
 * reads back; the static Proxy.defaultImpl, set through Stub.setDefaultImpl, is shared by every
 * proxy and consulted when a transaction comes back unhandled.
 */
package io.torberen.torberen_android_framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which the service reports call events to a bound client (SCClient).
 * Both ends must be built from this same file, because the descriptor, the transaction codes and
 * the order in which each call writes and reads its parcel together form the wire format.
 */
public interface AIDLTorberenListenerInterface extends IInterface {

    /**
     * Every SCClientEvent parameter in this interface may be null: the Proxy sends a null as a
     * bare 0 flag and onTransact passes null to the callback, so implementations must check before
     * reading its fields.
     */
    void onCreated(SCClientEvent state) throws RemoteException;
    void onAnswer(SCClientEvent state) throws RemoteException;
    void onHangup(SCClientEvent state) throws RemoteException;
    void onTime(SCClientEvent state) throws RemoteException;
    void onInternetDown(SCClientEvent state) throws RemoteException;
    void onInternetUP(SCClientEvent state) throws RemoteException;
    void onAudioOutputChange(SCClientEvent state) throws RemoteException;
    /**
     * Carries no SCClientEvent, only an int code and a String, each written directly, so a null
     * detail arrives as null through writeString and readString.
     */
    void onError(int errorcode, String detail) throws RemoteException;
    void onHeld(SCClientEvent state) throws RemoteException;
    void onUnheld(SCClientEvent state) throws RemoteException;
    void onCallInfo(SCClientEvent state) throws RemoteException;
    void onUnhook(SCClientEvent state) throws RemoteException;
    /**
     * A single String travels here; a null mail is sent and received as null rather than rejected.
     */
    void onAgentConnected(String mail) throws RemoteException;
    /**
     * The parcel holds the int first and then the two strings in this parameter order, and
     * onTransact reads them back in the same sequence.
     */
    void onMessageSuccessSending(int id, String message, String message_full_info) throws RemoteException;
    /**
     * Same three kinds of value as onMessageSuccessSending but in the opposite order (String,
     * String, int), so code copied between the two would read the id from a string slot.
     */
    void onChannelInfoMessage(String callID, String message, int id) throws RemoteException;
    void onLocalVideoInfo(SCClientEvent event) throws RemoteException;
    void onRemoteVideoInfo(SCClientEvent event) throws RemoteException;
    void onRinging(SCClientEvent event) throws RemoteException;
    void onUpdateUI(SCClientEvent event) throws RemoteException;
    /**
     * These two carry nothing but the interface token, so the request parcel is empty after the
     * token check.
     */
    void onCallActivityCreate() throws RemoteException;
    void onCallActivityDestroy() throws RemoteException;

    /**
     * Implementation of the interface that doesn't do anything.
     */
    class Default implements AIDLTorberenListenerInterface {
        /**
         * Every method here returns at once and ignores its arguments, so an instance can be
         * installed with Stub.setDefaultImpl to absorb callbacks the remote side does not handle,
         * or extended to override only a few.
         */
        @Override public void onCreated(SCClientEvent state) {
        }

        @Override public void onAnswer(SCClientEvent state) {
        }

        @Override public void onHangup(SCClientEvent state) {
        }

        @Override public void onTime(SCClientEvent state) {
        }

        @Override public void onInternetDown(SCClientEvent state) {
        }

        @Override public void onInternetUP(SCClientEvent state) {
        }

        @Override public void onAudioOutputChange(SCClientEvent state) {
        }

        /**
         * Errors reaching this implementation are dropped; nothing is logged or rethrown.
         */
        @Override public void onError(int errorcode, String detail) {
        }

        @Override public void onHeld(SCClientEvent state) {
        }

        @Override public void onUnheld(SCClientEvent state) {
        }

        @Override public void onCallInfo(SCClientEvent state) {
        }

        @Override public void onUnhook(SCClientEvent state) {
        }

        @Override public void onAgentConnected(String mail) {
        }

        @Override public void onMessageSuccessSending(int id, String message, String message_full_info) {
        }

        @Override public void onChannelInfoMessage(String callID, String message, int id) {
        }

        @Override public void onLocalVideoInfo(SCClientEvent event) {
        }

        @Override public void onRemoteVideoInfo(SCClientEvent event) {
        }

        @Override public void onRinging(SCClientEvent event) {
        }

        @Override public void onUpdateUI(SCClientEvent event) {
        }

        @Override public void onCallActivityCreate() {
        }

        @Override public void onCallActivityDestroy() {
        }

        /**
         * Returns null, so this object has no binder to hand to another process.
         */
        @Override public IBinder asBinder() {
            return null;
        }
    }

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements AIDLTorberenListenerInterface {

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface on the
            // same binder return it, so asInterface in the same process skips parcels; without it
            // every in-process use would go through a Proxy and onTransact.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an AIDLTorberenListenerInterface, generating a proxy if
         * needed. In the same process the stub itself is returned and no parcels are used.
         */
        public static AIDLTorberenListenerInterface asInterface(IBinder obj) {
            // A null binder yields null, not a Proxy, so callers of asInterface must check the
            // result before calling through it.
            if ((obj == null)) {
                return null;
            }
            // Returns the object attached by the Stub constructor when obj lives in this process
            // under the same descriptor; a binder from another process gives null here.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test guards against an object attached under this descriptor that
            // does not implement this interface; such an object also falls through to a Proxy.
            if (((iin != null) && (iin instanceof AIDLTorberenListenerInterface))) {
                return ((AIDLTorberenListenerInterface) iin);
            }
            // A fresh Proxy is built on every call, so two calls for the same binder give two
            // distinct objects; compare their asBinder() results to tell whether they reach the
            // same client.
            return new AIDLTorberenListenerInterface.Stub.Proxy(obj);
        }

        @Override public IBinder asBinder() {
            // The stub is its own binder; written into a parcel, it reaches the other process as a
            // binder that asInterface there wraps in a Proxy.
            return this;
        }

        /**
         * Written first into every request by writeInterfaceToken, checked by enforceInterface,
         * and also returned for INTERFACE_TRANSACTION; if the two sides disagree on it, every
         * callback is refused with a SecurityException before any argument is read.
         */
        private static final String DESCRIPTOR = "io.torberen.torberen_android_framework.AIDLTorberenListenerInterface";

        /** Transaction codes, one per callback. Both ends must use the same numbers. */
        static final int TRANSACTION_onCreated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * Codes rise by one from FIRST_CALL_TRANSACTION, so onCreated is FIRST_CALL_TRANSACTION +
         * 0 and onAnswer is + 1; onTransact and the Proxy both refer to these constants, never to
         * raw numbers.
         */
        static final int TRANSACTION_onAnswer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onHangup = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onInternetDown = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onInternetUP = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onAudioOutputChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        /**
         * onError's code sits among the event callbacks, but its parcel layout is an int then a
         * String, with no presence flag.
         */
        static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_onHeld = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_onUnheld = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_onCallInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_onUnhook = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_onAgentConnected = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_onMessageSuccessSending = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_onChannelInfoMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_onLocalVideoInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_onRemoteVideoInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_onRinging = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_onUpdateUI = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_onCallActivityCreate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        /**
         * The last code, FIRST_CALL_TRANSACTION + 20, gives 21 callbacks in all; a new callback
         * would take + 21, while changing an existing number on one side only makes the other side
         * run a different callback for it.
         */
        static final int TRANSACTION_onCallActivityDestroy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);

        /**
         * Returns the default implementation, or null if none was set.
         */
        public static AIDLTorberenListenerInterface getDefaultImpl() {
            // Reads the static field on Proxy, so the value is process-wide and the same for every
            // Proxy instance.
            return AIDLTorberenListenerInterface.Stub.Proxy.defaultImpl;
        }

        /**
         * Sets the default implementation, which the proxy uses whenever the remote side does not
         * handle a transaction. It can only be set once.
         */
        public static boolean setDefaultImpl(AIDLTorberenListenerInterface impl) {
            // A second successful registration is refused: after setDefaultImpl(a) returns true,
            // setDefaultImpl(b) throws IllegalStateException and a stays in place.
            if (AIDLTorberenListenerInterface.Stub.Proxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // Passing null changes nothing and returns false, so the field stays null and a later
            // call with a real implementation still succeeds.
            if (impl != null) {
                AIDLTorberenListenerInterface.Stub.Proxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Client side of every callback. Each case checks the interface token first and then
         * reads the arguments in the order the matching Proxy method wrote them. An SCClientEvent
         * comes after a presence flag: 1 followed by its fields, or 0 alone for null.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes are matched against the constants above; any other code, including system
            // codes other than INTERFACE_TRANSACTION, drops out of the switch to
            // Binder.onTransact.
            switch (code) {

                // Answered before any token check because this query carries no interface token;
                // the reply holds only the descriptor string.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onCreated: {
                    // The token is the first thing in the parcel, so this check must come before
                    // every argument read; a mismatched token makes it throw SecurityException and
                    // the callback never runs.
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    // Presence flag. A Proxy given a non-null event wrote 1 and then the event's
                    // fields, which the creator consumes; for null it wrote 0 and nothing else, so
                    // no further read happens.
                    if ((0 != data.readInt())) {
                        // The creator must read exactly the fields, in the same order, that
                        // writeToParcel wrote in the Proxy; any mismatch shifts every later read
                        // from this parcel.
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // A call from another process arrives on a binder thread rather than the main
                    // thread, so an implementation that touches UI has to pass the work over
                    // itself.
                    this.onCreated(_arg0);
                    // Writes the success header that the Proxy's readException consumes; if the
                    // callback throws, this line is skipped and the exception leaves onTransact
                    // instead.
                    reply.writeNoException();
                    // Returning true marks the code as handled, which keeps the Proxy from falling
                    // back to its default implementation.
                    return true;
                }

                // The cases that take one SCClientEvent, from here through onUnhook and again for
                // the video, ringing and UI callbacks, share the decoding used for onCreated and
                // differ only in the callback they invoke.
                case TRANSACTION_onAnswer: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onAnswer(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onHangup: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onHangup(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onTime: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onTime(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onInternetDown: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onInternetDown(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onInternetUP: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onInternetUP(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onAudioOutputChange: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onAudioOutputChange(_arg0);
                    reply.writeNoException();
                    return true;
                }

                // Read int first, then String, mirroring the Proxy's writes; neither needs a
                // presence flag because an int cannot be null and readString returns null for a
                // null string.
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.onError(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onHeld: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onHeld(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onUnheld: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onUnheld(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onCallInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onCallInfo(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onUnhook: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onUnhook(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onAgentConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null mail written by the Proxy comes back as null here and is passed on
                    // unchanged.
                    String _arg0 = data.readString();
                    this.onAgentConnected(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onMessageSuccessSending: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads int, String, String in the order onMessageSuccessSending wrote them;
                    // reading a string first would consume the id's bytes as string data.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.onMessageSuccessSending(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onChannelInfoMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here the order is String, String, int, following onChannelInfoMessage's
                    // parameter order rather than onMessageSuccessSending's.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    this.onChannelInfoMessage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onLocalVideoInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onLocalVideoInfo(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onRemoteVideoInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onRemoteVideoInfo(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onRinging: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onRinging(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onUpdateUI: {
                    data.enforceInterface(DESCRIPTOR);
                    SCClientEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SCClientEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onUpdateUI(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onCallActivityCreate: {
                    // After the token there is nothing to read; the callback runs with no
                    // arguments.
                    data.enforceInterface(DESCRIPTOR);
                    this.onCallActivityCreate();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onCallActivityDestroy: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCallActivityDestroy();
                    reply.writeNoException();
                    return true;
                }

            }
            // Binder.onTransact handles a few system codes and returns false for anything else,
            // and that false is what makes a Proxy fall back to the default implementation.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy implementation for AIDLTorberenListenerInterface. */
        private static class Proxy implements AIDLTorberenListenerInterface {
            /**
             * Binder of the remote stub. Every call is sent through it.
             */
            private IBinder remote;

            /**
             * Stores the binder as given; in this file asInterface is the only place that builds a
             * Proxy, after it has ruled out null and a local stub.
             */
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Filled by Stub.setDefaultImpl and shared by all proxies.
             */
            public static AIDLTorberenListenerInterface defaultImpl;

            @Override public IBinder asBinder() {
                // Returns the wrapped remote binder rather than this, so identity checks and death
                // notifications go to the client's binder, not to the wrapper.
                return this.remote;
            }

            /**
             * Every proxy method obtains two pooled parcels, writes the token and then the
             * arguments, and transacts with flags 0, so the caller blocks until the client has
             * handled the event. A dead client makes transact throw, which RemoteListenerHandler
             * takes as the signal to drop it.
             */
            @Override public void onCreated(SCClientEvent state) throws RemoteException {
                // Both parcels come from a shared pool and are handed back in the finally block
                // even when transact or readException throws; neither may be used after recycle.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first because the receiving onTransact reads it before
                    // anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For example, a non-null state produces the int 1 followed by its fields,
                    // while a null state produces just 0, which the receiver turns back into null.
                    if ((state != null)) {
                        data.writeInt(1);
                        // Flag 0 means the event is written as an argument, not as a return value.
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, so the reply is filled in before transact
                    // returns; the returned boolean is false when the remote onTransact did not
                    // handle the code.
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onCreated, data, reply, 0);
                    // The fallback runs only when transact returned false and a default is
                    // registered; when the code was handled, the reply's exception header is read
                    // instead.
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        // The default implementation receives the caller's own SCClientEvent
                        // object, not one rebuilt from the parcel.
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onCreated(state);
                    } else {
                        // Reads the header written by writeNoException; an exception recorded in
                        // the reply is rethrown here, in the calling thread.
                        reply.readException();
                    }
                } finally {
                    // The reply is recycled before data, and both run on every path, so a thrown
                    // RemoteException does not keep parcels out of the pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The remaining single-event proxies follow the same sequence as onCreated and differ
             * only in the transaction code and in the default method they fall back to.
             */
            @Override public void onAnswer(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // TRANSACTION_onAnswer must be the same constant onTransact matches for
                    // onAnswer; sending another method's code would run that callback on the
                    // client with this event.
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onAnswer, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onAnswer(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onHangup(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onHangup, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onHangup(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onTime(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onTime, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onTime(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onInternetDown(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onInternetDown, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onInternetDown(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onInternetUP(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onInternetUP, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onInternetUP(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onAudioOutputChange(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // As in every event proxy, a RemoteException from transact passes straight to
                    // the caller once the finally block has recycled both parcels; no fallback is
                    // tried for it.
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onAudioOutputChange, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onAudioOutputChange(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onError(int errorcode, String detail) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int goes before the String, the order onTransact reads them; swapping
                    // these two writes would misread both values.
                    data.writeInt(errorcode);
                    data.writeString(detail);
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onError, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        // The fallback receives the original code and detail unchanged.
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onError(errorcode, detail);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onHeld(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onHeld, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onHeld(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onUnheld(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onUnheld, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onUnheld(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onCallInfo(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onCallInfo, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onCallInfo(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onUnhook(SCClientEvent state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((state != null)) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onUnhook, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onUnhook(state);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onAgentConnected(String mail) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, so a null mail goes through without a presence
                    // flag.
                    data.writeString(mail);
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onAgentConnected, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onAgentConnected(mail);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onMessageSuccessSending(int id, String message, String message_full_info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // id, message and message_full_info are written in parameter order, matching
                    // the three reads on the receiving side.
                    data.writeInt(id);
                    data.writeString(message);
                    data.writeString(message_full_info);
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onMessageSuccessSending, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onMessageSuccessSending(id, message, message_full_info);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onChannelInfoMessage(String callID, String message, int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The strings come first and the int last here, the reverse of
                    // onMessageSuccessSending.
                    data.writeString(callID);
                    data.writeString(message);
                    data.writeInt(id);
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onChannelInfoMessage, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onChannelInfoMessage(callID, message, id);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The video, ringing and UI proxies reuse the presence-flag encoding, with the
             * parameter named event instead of state.
             */
            @Override public void onLocalVideoInfo(SCClientEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((event != null)) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onLocalVideoInfo, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onLocalVideoInfo(event);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onRemoteVideoInfo(SCClientEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((event != null)) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onRemoteVideoInfo, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onRemoteVideoInfo(event);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onRinging(SCClientEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((event != null)) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onRinging, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onRinging(event);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onUpdateUI(SCClientEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((event != null)) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onUpdateUI, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onUpdateUI(event);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onCallActivityCreate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // No arguments follow the token; the request is just the token and the
                    // transaction code.
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onCallActivityCreate, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onCallActivityCreate();
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onCallActivityDestroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the last code, FIRST_CALL_TRANSACTION + 20; its fallback and cleanup
                    // match the other proxies.
                    boolean _status = this.remote.transact(AIDLTorberenListenerInterface.Stub.TRANSACTION_onCallActivityDestroy, data, reply, 0);
                    if ((!_status) && (AIDLTorberenListenerInterface.Stub.getDefaultImpl() != null)) {
                        AIDLTorberenListenerInterface.Stub.getDefaultImpl().onCallActivityDestroy();
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
