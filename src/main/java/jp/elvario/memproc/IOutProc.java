/*
 * Defines the cross-process contract of the memory service, made of three calls: cancel, getPid
 * and isReached. Stub is the service side. It registers itself under DESCRIPTOR, and onTransact
 * checks the interface token, runs the matching method, then writes a no-exception marker followed
 * by any result. Proxy is the client side: it writes the token, transacts synchronously and reads
 * the reply in the same order. asInterface chooses which of the two a caller receives.
 */
package jp.elvario.memproc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOutProc extends IInterface 
{  
	public static abstract class Stub extends Binder implements IOutProc  
	{
		private static final String DESCRIPTOR = "jp.elvario.memproc.IOutProc";
		/**
		 * Both processes must agree on these codes; a client using different offsets would invoke
		 * the wrong method.
		 */
		static final int TRANSACT_cancel = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACT_getPid = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACT_isReached = (IBinder.FIRST_CALL_TRANSACTION + 2);
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Null yields null. A binder from the same process returns the Stub itself, so calls
		 * become direct Java calls without parceling; any other binder is wrapped in a Proxy.
		 */
		public static IOutProc asInterface(IBinder obj)
		{
			IOutProc result = null;
			if (obj == null)
			{
				result = null;
			}
			else
			{
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (((iin != null) && iin instanceof IOutProc))
				{
					result = ((IOutProc) iin);
				}
				else
				{
					result = new Proxy(obj);
				}
			}
			return result;
		}
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			boolean result = true;
			switch (code)
			{
			// Answers the descriptor query that Binder.getInterfaceDescriptor sends.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				result = true;
				break;
			}
			case TRANSACT_cancel:
			{
				// enforceInterface throws SecurityException when the caller's token differs from
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				this.cancel();
				reply.writeNoException();
				result = true;
				break;
			}
			case TRANSACT_getPid:
			{
				data.enforceInterface(DESCRIPTOR);
				int pid = this.getPid();
				reply.writeNoException();
				reply.writeInt(pid);
				result = true;
				break;
			}
			case TRANSACT_isReached:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean isReached = this.isReached();
				reply.writeNoException();
				// The boolean travels as an int, 1 or 0, and Proxy treats any nonzero value as
				// true.
				reply.writeInt(isReached ? 1 : 0);
				result = true;
				break;
			}
			default:
			{
				// Codes not handled here fall to Binder's default, which covers system
				// transactions and returns false for the rest.
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			}
			return result;
		}

		private static class Proxy implements IOutProc
		{

			private IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public void cancel() throws RemoteException
			{
				// Both parcels come from a pool and are recycled in finally, even when transact or
				// readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					// Flag 0 makes this a blocking two-way call, so readException can rethrow an
					// exception that the service side recorded.
					remote.transact(Stub.TRANSACT_cancel, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}

			}

			@Override
			public IBinder asBinder()
			{
				return this.remote;
			}

			@Override
			public int getPid() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try
				{
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					remote.transact(Stub.TRANSACT_getPid, data, reply, 0);
					reply.readException();
					// Read after readException to match the Stub's write order of marker first,
					// then value.
					result = reply.readInt();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public boolean isReached() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				try
				{
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					remote.transact(Stub.TRANSACT_isReached, data, reply, 0);
					reply.readException();
					result = (0 != reply.readInt());
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}

	void cancel() throws RemoteException;
	int getPid() throws RemoteException;
	boolean isReached() throws RemoteException;
}
