package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for the remote side of a Binder class.
 */
public class RemoteProxy implements IInterface
{
	private final android.os.IBinder remote;
	private final String descriptor;

	/**
	 * Convenience method for subclasses in writing their methods.
	 */
	protected final Parcel newRequestParcel()
	{
		// Every request starts with the interface token. RemoteStub checks it with
		// enforceInterface for codes up to LAST_CALL_TRANSACTION.
		final Parcel rval = Parcel.obtain();
		rval.writeInterfaceToken(descriptor);
		return rval;
	}

	/**
	 * Convenience method for subclasses in writing their methods.
	 * <p>
	 * Invoke an method which return some result(s).
	 * 
	 * @param code The action to perform. This should be a number between FIRST_CALL_TRANSACTION and LAST_CALL_TRANSACTION.
	 * @param params Parcel which was obtained from newRequestParcel() and then filled with parameters. The caller should not call recycle() on this object; it will be recycled for you.
	 */
	protected final void transactForResult(final int code, final Parcel params) throws RemoteException
	{
		final Parcel result = Parcel.obtain();

		try
		{
			remote.transact(code, params, result, 0);
			// Rethrows any exception that the remote side wrote into the reply.
			result.readException();
		}
		finally
		{
			// Both parcels are recycled even when transact throws, so params must not be touched
			// after this call.
			params.recycle();
			result.recycle();
		}
	}

	/**
	 * Convenience method for subclasses in writing their methods.
	 * <p>
	 * Invoke a method which returns nothing anyway, e.g. for one-way messages.
	 * 
	 * @param code The action to perform. This should be a number between FIRST_CALL_TRANSACTION and LAST_CALL_TRANSACTION.
	 * @param params Parcel which was obtained from newRequestParcel() and then filled with parameters. The caller should not call recycle() on this object; it will be recycled for you.
	 */
	protected final void transactOneway(final int code, final Parcel params)
	{
		try
		{
			// FLAG_ONEWAY with no reply parcel means this call does not wait for the remote side
			// to finish.
			remote.transact(code, params, null, android.os.IBinder.FLAG_ONEWAY);
		}
		catch (RemoteException e)
		{
			// rethrown unchecked, as this method declares no checked exceptions
			throw sneakyThrow(e);
		}
		finally
		{
			params.recycle();
		}
	}
	
	protected RemoteProxy(final IBinder remote, final String descriptor)
	{
		this.remote = remote;
		this.descriptor = descriptor;
	}
	
	@Override
	public final android.os.IBinder asBinder()
	{
		return remote;
	}

	/**
	 * The cast to an inferred unchecked T lets a checked exception escape without a declaration.
	 * The RuntimeException return type only lets callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
