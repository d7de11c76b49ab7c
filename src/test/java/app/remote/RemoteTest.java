/*
 * Exercises a binder stub and proxy pair plus two small Android helpers. The anonymous stub
 * records each call it lets through in got, writes an exception into the reply for code 2, and
 * marks one-way calls, which have no reply parcel. The proxy tests check that codes and arguments
 * arrive, that thrown errors reach two-way callers, and that a proxy with another descriptor is
 * refused while binder system codes pass without a token.
 */
package app.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.Feature;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * Stays null until a call reaches handleTransaction, so a null after refused calls shows none
     * got through.
     */
    String got;
    final RemoteStub stub = new RemoteStub("echo") {
        @Override
        protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
            // Example: code 7 with argument "b" and no reply gives "7b oneway".
            got = code + data.readString() + (reply == null ? " oneway" : "");
            if (code == 2) reply.writeException(new IllegalStateException());
            else if (reply != null) reply.writeNoException();
            return true;
        }
    };

    static Parcel request(RemoteProxy proxy, String arg) {
        Parcel p = proxy.newRequestParcel();
        p.writeString(arg);
        return p;
    }

    @Test
    public void proxyCallsReachTheStubWithTheirCode() throws Exception {
        // Same descriptor as the stub, so the stub accepts its calls.
        RemoteProxy proxy = new RemoteProxy(stub, "echo") { };
        proxy.transactForResult(5, request(proxy, "a"));
        assertEquals("5a", got);
        proxy.transactOneway(7, request(proxy, "b"));
        assertEquals("7b oneway", got);
        // Code 2 makes the stub put an IllegalStateException into the reply, and transactForResult
        // throws it on the caller's side.
        assertThrows(IllegalStateException.class, () -> proxy.transactForResult(2, request(proxy, "c")));
    }

    @Test
    public void stubRefusesAWrongTokenAndLetsBinderCodesThroughWithoutOne() throws Exception {
        // "other" differs from the stub's "echo".
        RemoteProxy other = new RemoteProxy(stub, "other") { };
        assertThrows(SecurityException.class, () -> other.transactForResult(5, request(other, "a")));
        other.transactOneway(5, request(other, "a"));  // a one-way caller hears of no refusal
        assertNull(got);
        Parcel reply = Parcel.obtain(), data = Parcel.obtain();
        // The interface query needs no token and answers with the stub's descriptor.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals("echo", reply.readString());
        data.writeString("x");
        // A code past LAST_CALL_TRANSACTION carries no token here, yet it still reaches
        // handleTransaction.
        assertTrue(stub.transact(IBinder.LAST_CALL_TRANSACTION + 1, data, reply, 0));
        assertEquals(IBinder.LAST_CALL_TRANSACTION + 1 + "x", got);
    }

    @Test
    public void registeredReceiverGetsTheBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        ReceiverCompat.registerReceiverCompat(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { actions.add(intent.getAction()); }
        }, new IntentFilter("app.PING"));
        context.sendBroadcast(new Intent("app.PING"));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("app.PING"), actions);
    }

    @Test
    public void telemetryListsClientTelemetry() {
        // List.of spreads the array, so this passes only if allFeatures holds exactly this one
        // feature at version 1.
        assertEquals(List.of(new Feature("CLIENT_TELEMETRY", 1L)), List.of(TelemetryFeatures.allFeatures));
    }
}
