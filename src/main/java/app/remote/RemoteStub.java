/*
 * Server-side Binder base. It attaches itself under a descriptor, lets Binder handle codes above
 * LAST_CALL_TRANSACTION, and checks the interface token on user codes. It then hands the call to
 * handleTransaction, which subclasses must override.
 */
package app.remote;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends android.os.Binder implements IInterface
{
	@Override
	public final boolean onTransact(final int code, final Parcel request, final Parcel result, final int flags) 
			throws RemoteException
	{	
		if (code > android.os.IBinder.LAST_CALL_TRANSACTION)
		{
			// System codes that Binder does not consume fall through to handleTransaction as well.
			if (super.onTransact(code, request, result, flags))
			{
				return true;
			}
		}
		else
		{
			request.enforceInterface(getInterfaceDescriptor());
		}
		
		return handleTransaction(code, request, result, flags);
	}
	
	// subclasses handle their own transactions
	protected boolean handleTransaction(final int code, final Parcel data, final Parcel result, final int flags) 
	{
		// Any code that reaches this base version throws NullPointerException.
		throw null;
	}
	
	@Override
	public final android.os.IBinder asBinder()
	{
		return this;
	}

	@SuppressWarnings("this-escape")
	protected RemoteStub(final String descriptor)
	{
		attachInterface(this, descriptor);
	}
}
