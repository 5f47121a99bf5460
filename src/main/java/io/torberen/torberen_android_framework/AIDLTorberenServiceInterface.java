/*
 * Forwards calls on this interface between processes over Android Binder, covering calls such as
 * answer, hangup, audio and video control, transfer, channel messages, call info and listener
 * registration. Stub is the receiving side: a service subclasses it, and onTransact decodes each
 * transaction code, checks the interface token, calls the matching method and writes the result
 * into the reply Parcel. Proxy is the calling side: each method writes the token and arguments,
 * transacts with the remote binder, then reads the exception header and result in the same order
 * the Stub wrote them. asInterface picks either the local object or a Proxy. A static default
 * implementation, set once, answers calls the remote side does not handle.
 */
package io.torberen.torberen_android_framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a Proxy call crosses a process boundary, while
 * Stub subclasses and Default run locally.
 */
public interface AIDLTorberenServiceInterface extends IInterface {

    // Calls
  boolean setMicrophone() throws RemoteException;
  boolean setSpeaker() throws RemoteException;
  void hangup() throws RemoteException;
  boolean answer() throws RemoteException;
  void switchCamera() throws RemoteException;
  void startVideo() throws RemoteException;
  void pauseVideo() throws RemoteException;
  void updateUI() throws RemoteException;
  void callActivityOnCreate() throws RemoteException;
  void callActivityOnDestroy() throws RemoteException;

    // Channel info messages
  int sendChannelInfoMessage(String message) throws RemoteException;
  int sendChannelInfoMessageForID(String channelID, String message) throws RemoteException;

  // Transfer
  void transfer(String phoneNumber) throws RemoteException;
  String getConnectedAgentMail() throws RemoteException;

  // CallInfo
  SCClientEvent getCallInfo() throws RemoteException;

  // Listener
  void addListener(AIDLTorberenListenerInterface listener) throws RemoteException;

	/**
	 * Implementation of the interface that doesn't do anything.
	 * It returns empty values for all methods.
	 */
	class Default implements AIDLTorberenServiceInterface {
		@Override public void addListener(AIDLTorberenListenerInterface listener) {
		}

		@Override public boolean answer() {
			return false;
		}

		/**
		 * Returning null means no binder stands behind this object, so it works only as a local
		 * fallback, for example one given to setDefaultImpl.
		 */
		@Override public IBinder asBinder() {
			return null;
		}

		@Override public void callActivityOnCreate() {
		}

		@Override public void callActivityOnDestroy() {
		}

		@Override public SCClientEvent getCallInfo() {
			return null;
		}

		@Override public String getConnectedAgentMail() {
			return null;
		}

		@Override public void hangup() {
		}

		@Override public void pauseVideo() {
		}

		@Override public int sendChannelInfoMessage(String message) {
			return 0;
		}

		@Override public int sendChannelInfoMessageForID(String channelID, String message) {
			return 0;
		}

		@Override public boolean setMicrophone() {
			return false;
		}

		@Override public boolean setSpeaker() {
			return false;
		}

		@Override public void startVideo() {
		}

		@Override public void switchCamera() {
		}

		@Override public void transfer(String phoneNumber) {
		}

		@Override public void updateUI() {
		}
	}

	/** Local-side IPC implementation stub class. */
	abstract class Stub extends Binder implements AIDLTorberenServiceInterface {

		/** Construct the stub and attach it to the interface. */
		public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it
      // when caller and service share a process, so those calls skip Parcel marshalling entirely.
      this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an TorberenService interface,
		 * generating a proxy if needed.
		 */
		public static AIDLTorberenServiceInterface asInterface(IBinder obj) {
			// A null binder yields null rather than a Proxy, so callers must check the result
			// before use.
			if ((obj == null)) {
				return null;
			}
			// Same-process case: the binder is a Stub registered under this descriptor, so that
			// object is returned and calls run directly on it.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof AIDLTorberenServiceInterface))) {
				return ((AIDLTorberenServiceInterface) iin);
			}
			// Cross-process case: every call on the returned Proxy is marshalled into Parcels and
			// sent through obj.transact.
			return new AIDLTorberenServiceInterface.Stub.Proxy(obj);
		}

		@Override public IBinder asBinder() {
			return this;
		}

		/**
		 * Both sides use this token: Proxy writes it first in every request and enforceInterface
		 * rejects any request whose token differs.
		 */
		private static final String DESCRIPTOR = "io.torberen.torberen_android_framework.AIDLTorberenServiceInterface";

		/** Transaction code for IPC calls. */
		static final int TRANSACTION_setMicrophone = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_setSpeaker = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_hangup = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_answer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_sendChannelInfoMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_sendChannelInfoMessageForID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_transfer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

    static final int TRANSACTION_getCallInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);

    static final int TRANSACTION_startVideo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_pauseVideo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);

    static final int TRANSACTION_addListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_getConnectedAgentMail = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_switchCamera = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_callActivityOnDestroy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_callActivityOnCreate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_updateUI = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);

		/**
		 * Returns the default implementation, or null if none was set.
		 */
		public static AIDLTorberenServiceInterface getDefaultImpl() {
			// The field lives in Proxy and is static, so one default serves every Proxy instance
			// in the process.
			return AIDLTorberenServiceInterface.Stub.Proxy.defaultImpl;
		}

		/**
		 * Sets the default implementation, which the proxy uses whenever the remote side
		 * does not handle a transaction. It can only be set once.
		 */
		public static boolean setDefaultImpl(AIDLTorberenServiceInterface impl) {
			// The check runs before the null test, so a second call throws even when impl is null.
			// Once set, the default cannot be replaced or cleared.
			if (AIDLTorberenServiceInterface.Stub.Proxy.defaultImpl != null) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if (impl != null) {
				AIDLTorberenServiceInterface.Stub.Proxy.defaultImpl = impl;
				return true;
			}
			// A null impl leaves the field unset and reports false.
			return false;
		}

		/**
		 * Each case reads arguments in the exact order the matching Proxy method wrote them. It
		 * writes the no-exception marker before any result, because the Proxy calls readException
		 * before reading the result.
		 */
		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {

				// Answers a request for the interface descriptor without a token check.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_setMicrophone: {
					// Throws if the Parcel's leading token is not DESCRIPTOR, so the method never
					// runs for a caller of another interface.
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.setMicrophone();
					reply.writeNoException();
					// Booleans travel as int: true becomes 1 and false becomes 0, and the Proxy
					// treats any nonzero value as true.
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}

				case TRANSACTION_setSpeaker: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.setSpeaker();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}

				case TRANSACTION_hangup: {
					data.enforceInterface(DESCRIPTOR);
					this.hangup();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_answer: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.answer();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}

				case TRANSACTION_sendChannelInfoMessage: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = null;
					_arg0 = data.readString();
					int _result = this.sendChannelInfoMessage(_arg0);
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}

        case TRANSACTION_sendChannelInfoMessageForID: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = null;
          // channelID is read first, then message, matching the Proxy's write order. Swapping the
          // order on either side would swap the two strings without any error.
          _arg0 = data.readString();
          String _arg1 = null;
          _arg1 = data.readString();
          int _result = this.sendChannelInfoMessageForID(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }


				case TRANSACTION_transfer: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0 = data.readString();
					this.transfer(_arg0);
					reply.writeNoException();
					return true;
				}

        case TRANSACTION_getCallInfo: {
          data.enforceInterface(DESCRIPTOR);
          SCClientEvent _result = this.getCallInfo();
          reply.writeNoException();
          // A leading flag tells the Proxy whether an object follows: 1 then the object's fields,
          // or 0 alone for a null result.
          if ((_result != null)) {
            reply.writeInt(1);
            // PARCELABLE_WRITE_RETURN_VALUE marks this write as a return value, which a Parcelable
            // may use to release resources after writing.
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }

				case TRANSACTION_startVideo:{
					data.enforceInterface(DESCRIPTOR);
					this.startVideo();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_pauseVideo:{
					data.enforceInterface(DESCRIPTOR);
					this.pauseVideo();
					reply.writeNoException();
					return true;
				}

        // This case and the next have no braces, so _arg0 and _result declared here stay in scope
        // to the end of the switch. A later case that declares either name again would not
        // compile.
        case TRANSACTION_addListener:
          data.enforceInterface(DESCRIPTOR);
          // The listener arrives as a binder rather than as a value, so the service holds a handle
          // through which it can call back into the sending process.
          AIDLTorberenListenerInterface _arg0 = AIDLTorberenListenerInterface.Stub.asInterface(data.readStrongBinder());
          this.addListener(_arg0);
          reply.writeNoException();
          return true;

        case TRANSACTION_getConnectedAgentMail:
          data.enforceInterface(DESCRIPTOR);
          String _result = this.getConnectedAgentMail();
          reply.writeNoException();
          // A null mail string passes through writeString and reads back as null on the Proxy
          // side.
          reply.writeString(_result);
          return true;

        case TRANSACTION_switchCamera:{
          data.enforceInterface(DESCRIPTOR);
          this.switchCamera();
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_callActivityOnDestroy:{
          data.enforceInterface(DESCRIPTOR);
          this.callActivityOnDestroy();
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_callActivityOnCreate:{
          data.enforceInterface(DESCRIPTOR);
          this.callActivityOnCreate();
          reply.writeNoException();
          return true;
        }

        case TRANSACTION_updateUI:{
          data.enforceInterface(DESCRIPTOR);
          this.updateUI();
          reply.writeNoException();
          return true;
        }
			}
			// Unknown codes go to Binder's default handling. When that returns false, the Proxy's
			// transact sees false and may fall back to the default implementation.
			return super.onTransact(code, data, reply, flags);
		}

		/** Proxy implementation for TorberenService class. */
		private static class Proxy implements AIDLTorberenServiceInterface {
			/**
			 * Binder of the remote Stub. Every call is sent through it, and asBinder returns it so
			 * the Proxy can be handed to other processes.
			 */
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			/**
			 * Set only through Stub.setDefaultImpl and null until then.
			 */
			public static AIDLTorberenServiceInterface defaultImpl;

			@Override public IBinder asBinder() {
				return this.remote;
			}

			@Override public boolean setMicrophone() throws RemoteException {
				// Both Parcels come from a shared pool and are recycled in the finally block. That
				// also covers the early-return fallback path and the case where readException
				// throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes the call synchronous, so the thread blocks until the remote
					// method returns and the reply is filled. _status is false when the remote
					// side did not handle this code.
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_setMicrophone, data, reply, 0);
					// Fallback path: when the remote side did not handle the code and a default is
					// set, the default answers instead and the reply is never read.
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						return AIDLTorberenServiceInterface.Stub.getDefaultImpl().setMicrophone();
					}
					// Rethrows any exception the remote method reported in the reply header,
					// before the result is read.
					reply.readException();
					// Mirrors the Stub's 1/0 encoding: any nonzero int gives true.
					_result = ((reply.readInt() != 0));
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public boolean setSpeaker() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_setSpeaker, data, reply, 0);
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						return AIDLTorberenServiceInterface.Stub.getDefaultImpl().setSpeaker();
					}
					reply.readException();
					_result = ((reply.readInt() != 0));
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public void hangup() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_hangup, data, reply, 0);
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						AIDLTorberenServiceInterface.Stub.getDefaultImpl().hangup();
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override public boolean answer() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_answer, data, reply, 0);
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						return AIDLTorberenServiceInterface.Stub.getDefaultImpl().answer();
					}
					reply.readException();
					_result = ((reply.readInt() != 0));
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public int sendChannelInfoMessage(String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The message goes after the token because onTransact consumes the token first
					// through enforceInterface.
					data.writeString(message);
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_sendChannelInfoMessage, data, reply, 0);
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						return AIDLTorberenServiceInterface.Stub.getDefaultImpl().sendChannelInfoMessage(message);
					}
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

      @Override public int sendChannelInfoMessageForID(String channelID, String message) throws RemoteException {
        Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(channelID);
					data.writeString(message);
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_sendChannelInfoMessageForID, data, reply, 0);
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						return AIDLTorberenServiceInterface.Stub.getDefaultImpl().sendChannelInfoMessageForID(channelID, message);
					}
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
      }
    
			@Override public void transfer(String phoneNumber) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AIDLTorberenServiceInterface.Stub.DESCRIPTOR);
					data.writeString(phoneNumber);
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_transfer, data, reply, 0);
					// Uses if/else instead of an early return, with the same effect: the reply is
					// read only when the default did not handle the call.
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						AIDLTorberenServiceInterface.Stub.getDefaultImpl().transfer(phoneNumber);
					} else {
						reply.readException();
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

      @Override public SCClientEvent getCallInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				SCClientEvent _result;
				try {
					data.writeInterfaceToken(AIDLTorberenServiceInterface.Stub.DESCRIPTOR);
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_getCallInfo, data, reply, 0);
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						_result = AIDLTorberenServiceInterface.Stub.getDefaultImpl().getCallInfo();
					} else {
						reply.readException();
						// Reads the presence flag written by the Stub. A value of 0 means the
						// remote returned null and nothing else follows.
						if ((0 != reply.readInt())) {
							// CREATOR rebuilds the object from the fields that follow the flag, so
							// it must read exactly what writeToParcel wrote on the other side.
							_result = SCClientEvent.CREATOR.createFromParcel(reply);
						} else {
							_result = null;
						}
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
      }

			@Override public void startVideo() throws RemoteException{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AIDLTorberenServiceInterface.Stub.DESCRIPTOR);
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_startVideo, data, reply, 0);
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						AIDLTorberenServiceInterface.Stub.getDefaultImpl().startVideo();
					} else {
						reply.readException();
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override public void pauseVideo() throws RemoteException{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AIDLTorberenServiceInterface.Stub.DESCRIPTOR);
					boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_pauseVideo, data, reply, 0);
					if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
						AIDLTorberenServiceInterface.Stub.getDefaultImpl().pauseVideo();
					} else {
						reply.readException();
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

      @Override public void addListener(AIDLTorberenListenerInterface listener) throws RemoteException {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          try {
              _data.writeInterfaceToken(DESCRIPTOR);
              // Sends the listener's binder, or null when listener is null, so the service
              // receives a live handle for calling back rather than a copy.
              _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
              boolean _status = this.remote.transact(Stub.TRANSACTION_addListener, _data, _reply, 0);
              // The unqualified getDefaultImpl resolves to Stub.getDefaultImpl because Proxy is
              // nested in Stub.
              if (!_status && getDefaultImpl() != null) {
                  getDefaultImpl().addListener(listener);
                  return;
              }
              _reply.readException();
          }
          finally {
              _reply.recycle();
              _data.recycle();
          }
      }

      @Override public String getConnectedAgentMail() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        String _result;
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            boolean _status = this.remote.transact(Stub.TRANSACTION_getConnectedAgentMail, _data, _reply, 0);
            if (!_status && getDefaultImpl() != null) {
                _result = getDefaultImpl().getConnectedAgentMail();
              return _result;
            }
            _reply.readException();
            // May be null when the remote method returned null.
            _result = _reply.readString();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
      }

      @Override public void switchCamera() throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(AIDLTorberenServiceInterface.Stub.DESCRIPTOR);
          boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_switchCamera, data, reply, 0);
          if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
            AIDLTorberenServiceInterface.Stub.getDefaultImpl().switchCamera();
          } else {
            reply.readException();
          }
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override public void callActivityOnDestroy() throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(AIDLTorberenServiceInterface.Stub.DESCRIPTOR);
          boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_callActivityOnDestroy, data, reply, 0);
          if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
            AIDLTorberenServiceInterface.Stub.getDefaultImpl().callActivityOnDestroy();
          } else {
            reply.readException();
          }
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override public void callActivityOnCreate() throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(AIDLTorberenServiceInterface.Stub.DESCRIPTOR);
          boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_callActivityOnCreate, data, reply, 0);
          if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
            AIDLTorberenServiceInterface.Stub.getDefaultImpl().callActivityOnCreate();
          } else {
            reply.readException();
          }
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Like the other calls without a result, this waits until the remote updateUI finishes,
       * because transact with flag 0 is synchronous.
       */
      @Override public void updateUI() throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(AIDLTorberenServiceInterface.Stub.DESCRIPTOR);
          boolean _status = this.remote.transact(AIDLTorberenServiceInterface.Stub.TRANSACTION_updateUI, data, reply, 0);
          if ((!_status) && (AIDLTorberenServiceInterface.Stub.getDefaultImpl() != null)) {
            AIDLTorberenServiceInterface.Stub.getDefaultImpl().updateUI();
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
