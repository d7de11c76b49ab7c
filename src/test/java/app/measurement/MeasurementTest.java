/*
 * Exercises the measurement classes under Robolectric. A Service subclass of
 * MeasurementServiceStub records each decoded call, and call() writes transactions the way a
 * client would, so each code can be checked against its method and reply. Further tests round-trip
 * AppMetadata through the safe-parcel format, run the event and reset tasks, and check the session
 * events that SessionOwner logs, all through the shared log list.
 */
package app.measurement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    /**
     * Most values differ from the reader's defaults, so a field lost or swapped in the round trip
     * shows up as a mismatch.
     */
    static final AppMetadata META = new AppMetadata("pkg", "s2", "s3", "s4", 6, 7, "s5", false, true,
            11, "s6", 13, 14, 15, false, true, true, "ev");
    /**
     * Two properties and one record, so the reply sizes asserted later tell the two lists apart.
     */
    static final List<UserProperty> PROPS = List.of(new UserProperty(), new UserProperty());
    static final List<EventRecord> RECORDS = List.of(new EventRecord());

    /** A call as text: an AppMetadata by its package, other parcels as P. */
    static String show(String name, Object... args) {
        // Each argument is appended after the name: an AppMetadata as its package name, any other
        // Parcelable as P, everything else by its string value, e.g. show("send", e, META) gives
        // "send P pkg".
        for (Object a : args) name += " " + (a instanceof AppMetadata ? ((AppMetadata) a).packageName : a instanceof Parcelable ? "P" : a);
        return name;
    }

    /** The caller's service: logs the last call. */
    static class Service extends MeasurementServiceStub {
        /**
         * Stays null until a handled transaction reaches one of the overridden methods.
         */
        String log;
        <T> T rec(T result, String name, Object... args) {
            log = show(name, args);
            return result;
        }
        public void sendEvent(EventParcel e, AppMetadata a) { rec(0, "send", e, a); }
        public void setUserProperty(UserProperty u, AppMetadata a) { rec(0, "setProp", u, a); }
        public void recordAppInfo(AppMetadata a) { rec(0, "record", a); }
        public void sendEventForPackage(EventParcel e, String p, String o) { rec(0, "sendPkg", e, p, o); }
        public void updateAppInfo(AppMetadata a) { rec(0, "update", a); }
        public List<UserProperty> getUserProperties(AppMetadata a, boolean i) { return rec(PROPS, "props", a, i); }
        public byte[] encodeEvent(EventParcel e, String d) { return rec(new byte[] {4, 2}, "encode", e, d); }
        public void recordTimedEvent(long t, String e, String p, String o) { rec(0, "timed", t, e, p, o); }
        public String getAppValue(AppMetadata a) { return rec("v", "value", a); }
        public void storeEventRecord(EventRecord r, AppMetadata a) { rec(0, "store", r, a); }
        public void storeEventRecordWithoutApp(EventRecord r) { rec(0, "storeNoApp", r); }
        public List<UserProperty> queryUserProperties(String p, String n, boolean i, AppMetadata a) { return rec(PROPS, "query", p, n, i, a); }
        public List<UserProperty> queryUserPropertiesForPackage(String p, String a, String b, boolean i) { return rec(PROPS, "queryPkg", p, a, b, i); }
        public List<EventRecord> queryEventRecords(String o, String e, AppMetadata a) { return rec(RECORDS, "records", o, e, a); }
        public List<EventRecord> queryEventRecordsForPackage(String p, String o, String e) { return rec(RECORDS, "recordsPkg", p, o, e); }
        public void refreshAppInfo(AppMetadata a) { rec(0, "refresh", a); }
    }

    final Service service = new Service();

    /** Sends a transaction as a client writes it; the reply past its exception marker, null if unhandled. */
    Parcel call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        // The stub checks this token before dispatching, so it must come first.
        data.writeInterfaceToken("com.google.android.gms.measurement.internal.IMeasurementService");
        for (Object a : args) {
            // Encodes arguments as the stub reads them: parcels as typed objects, longs as 8
            // bytes, booleans as int 1 or 0, and anything else as a String.
            if (a instanceof Parcelable) data.writeTypedObject((Parcelable) a, 0);
            else if (a instanceof Long) data.writeLong((Long) a);
            else if (a instanceof Boolean) data.writeInt((Boolean) a ? 1 : 0);
            else data.writeString((String) a);
        }
        // transact returns false for codes the stub does not handle, and call reports that as
        // null.
        if (!service.transact(code, data, reply, 0)) return null;
        // Rethrows any exception the service wrote and leaves the reply positioned at the result.
        reply.readException();
        return reply;
    }

    @Test
    public void eachHandledCodeReachesItsMethodWithDecodedArgumentsAndRepliesTheResult() throws Exception {
        EventParcel e = new EventParcel();
        EventRecord r = new EventRecord();
        // Each row is code, expected call name, then the arguments in wire order; codes 3 and 8
        // are not in the table.
        Object[][] calls = {{1, "send", e, META}, {2, "setProp", new UserProperty(), META}, {4, "record", META},
            {5, "sendPkg", e, "p", "o"}, {6, "update", META}, {7, "props", META, true}, {9, "encode", e, "d"},
            {10, "timed", 9L, "ev", "p", "o"}, {11, "value", META}, {12, "store", r, META}, {13, "storeNoApp", r},
            {14, "query", "p", "n", true, META}, {15, "queryPkg", "p", "a", "b", false}, {16, "records", "o", "e", META},
            {17, "recordsPkg", "p", "o", "e"}, {18, "refresh", META}};
        Parcel[] replies = new Parcel[19];
        for (Object[] c : calls) {
            Object[] args = Arrays.copyOfRange(c, 2, c.length);
            replies[(Integer) c[0]] = call((Integer) c[0], args);
            assertEquals(show((String) c[1], args), service.log);
        }
        // Codes 7, 14 and 15 return PROPS (2 entries) and 16 and 17 return RECORDS (1 entry).
        for (int code : new int[] {7, 14, 15}) assertEquals(2, replies[code].createTypedArrayList(UserProperty.CREATOR).size());
        for (int code : new int[] {16, 17}) assertEquals(1, replies[code].createTypedArrayList(EventRecord.CREATOR).size());
        assertArrayEquals(new byte[] {4, 2}, replies[9].createByteArray());
        assertEquals("v", replies[11].readString());
    }

    @Test
    public void unhandledCodesAreLeft() throws Exception {
        // Code 99 lies past every handled code, while 3 and 8 are gaps among them; a null log
        // afterwards shows no override ran.
        for (int code : new int[] {3, 8, 99}) assertNull(call(code, META));
        assertNull(service.log);
    }

    @Test
    public void appMetadataReadsBackFieldForField() throws Exception {
        Parcel p = Parcel.obtain();
        META.writeToParcel(p, 0);
        p.setDataPosition(0);
        AppMetadata read = AppMetadata.CREATOR.createFromParcel(p);
        // getFields covers every public field, CREATOR included, so any field added later is
        // compared too.
        for (Field f : AppMetadata.class.getFields()) assertEquals(f.getName(), f.get(META), f.get(read));
    }

    @Test
    public void leftOutFieldsTakeDefaultsAndUnknownIdsAreSkipped() {
        Parcel p = Parcel.obtain();
        // Writes only ids 2 and 19 plus id 40, which AppMetadata does not use.
        int start = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeString(p, 2, "pkg", false);
        SafeParcelWriter.writeString(p, 40, "x", false);
        SafeParcelWriter.writeString(p, 19, "ev", false);
        SafeParcelWriter.finishObjectHeader(p, start);
        p.writeInt(77);  // the parcel goes on past the object
        p.setDataPosition(0);
        AppMetadata m = AppMetadata.CREATOR.createFromParcel(p);
        // Reading 77 here proves the reader stopped exactly at the object's end, having skipped id
        // 40.
        assertEquals(77, p.readInt());
        // Unwritten fields keep the reader's defaults: index is Integer.MIN_VALUE, b2, b4 and b5
        // are true, and the rest are null, 0 or false.
        assertEquals(Arrays.asList("pkg", "ev", null, -2147483648L, 0L, 0, true, false, true, true, false),
                Arrays.asList(m.packageName, m.eventName, m.s2, m.index, m.l1, m.i2, m.b2, m.b3, m.b4, m.b5, m.b6));
    }

    final List<Object> log = new ArrayList<>();
    final SessionOwner.SessionStore store = new SessionOwner.SessionStore();
    final SessionOwner owner = new SessionOwner(store, (origin, name, params) -> {
        // Sorted keys make the logged text independent of Bundle iteration order, e.g.
        // "auto_e{_sc=a, _si=1, _sn=A}".
        TreeMap<String, Object> sorted = new TreeMap<>();
        params.keySet().forEach(k -> sorted.put(k, params.get(k)));
        log.add(origin + name + sorted);
    });
    /**
     * b has a null name, so its params carry no _sn key.
     */
    final Session a = new Session(1, "a", "A"), b = new Session(2, "b", null);

    @Test
    public void eventTasksConnectThenHandTheEventOn() {
        ServiceHelper helper = new ServiceHelper(new ServiceHelper.Delegate() {
            public void ensureConnected() { log.add("connect"); }
            public void clearEvent(EventParcel e, String tag) { log.addAll(List.of(e, tag)); }
            public void onEventReceived(EventParcel e, AppMetadata m) { log.addAll(List.of(e, m)); }
        });
        EventParcel e = new EventParcel();
        new EventClearTask(helper, e, "tag").run();
        new EventUploadTask(helper, e, META).run();
        // Each task calls ensureConnected before passing its event on to the delegate.
        assertEquals(List.of("connect", e, "tag", "connect", e, META), log);
    }

    @Test
    public void resetTaskClearsTheSchedulerOnItsHandlersLooper() {
        Scheduler scheduler = new Scheduler();
        scheduler.pending.add(() -> { });
        new ResetTask(scheduler, new TaskHandler(Looper.getMainLooper())).schedule();
        // schedule only posts to the looper; nothing has run yet.
        assertEquals(1, scheduler.pending.size());
        // Running the main looper idle executes the posted task, which clears pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scheduler.pending.size());
    }

    @Test
    public void sessionEndLogsTheSessionAndClearsItInMemoryAndStore() {
        owner.session = a;
        store.setCurrentSession(a);
        new SessionEndTask(owner, a).run();
        // Ending the session logs _e with a's params, then clears the session in both places.
        assertEquals(List.of("auto_e{_sc=a, _si=1, _sn=A}"), log);
        assertNull(owner.session);
        assertNull(store.getCurrentSession());
    }

    @Test
    public void sessionStartLogsTheRunningSessionThenASwitchToADifferentOne() {
        owner.session = a;
        // With the flag true and a running, a is first logged as _e, then the switch to b as _vs
        // with a's values under _pc, _pi and _pn.
        new SessionStartTask(owner, true, a, b).run();
        assertSame(b, owner.session);
        Session same = new Session(2, "b", null);
        // Same index, id and null name as b: nothing is logged, but the store still takes the new
        // object.
        new SessionStartTask(owner, false, b, same).run();
        assertSame(same, store.getCurrentSession());
        // A changed name (A to B) here, or a changed id (b to c) next, counts as a different
        // session and logs _vs.
        new SessionStartTask(owner, false, a, new Session(1, "a", "B")).run();
        new SessionStartTask(owner, false, b, new Session(2, "c", null)).run();
        // With no previous session, _vs carries only the new session's keys.
        new SessionStartTask(owner, false, null, a).run();
        assertEquals(List.of("auto_e{_sc=a, _si=1, _sn=A}", "auto_vs{_pc=a, _pi=1, _pn=A, _sc=b, _si=2}",
                "auto_vs{_pc=a, _pi=1, _pn=A, _sc=a, _si=1, _sn=B}", "auto_vs{_pc=b, _pi=2, _sc=c, _si=2}",
                "auto_vs{_sc=a, _si=1, _sn=A}"), log);
    }
}
