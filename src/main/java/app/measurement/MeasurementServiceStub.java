/*
 * Server side of the measurement binder interface, left abstract so a subclass supplies the
 * MeasurementService methods. handleTransaction maps each numeric transaction code to one method.
 * For each code it reads the arguments from the incoming Parcel in a fixed order, calls the
 * method, writes the no-exception header, and then writes any result. Codes with no case, such as
 * 3 and 8, go to the default branch and return false.
 */
package app.measurement;

import android.os.Parcel;

import app.remote.RemoteStub;

import java.util.List;

public abstract class MeasurementServiceStub extends RemoteStub
    implements MeasurementService {

  public MeasurementServiceStub() {
    super("com.google.android.gms.measurement.internal.IMeasurementService");
  }

  // Reads the arguments for each transaction code, calls the service and writes the reply
  @Override
  protected final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
    // Parcel reads are sequential, so each case must read arguments in the same order the caller
    // wrote them. Reordering one read shifts every value read after it.
    switch (code) {
      case 1:
        final EventParcel event = data.readTypedObject(EventParcel.CREATOR);
        // readTypedObject reads a presence marker first and yields null when the caller wrote a
        // null object.
        final AppMetadata data1 = data.readTypedObject(AppMetadata.CREATOR);
        sendEvent(event, data1);
        // The no-exception header goes before any result, because the client reads the header
        // first and then the returned values.
        reply.writeNoException();
        break;

      case 2:
        final UserProperty data2 = data.readTypedObject(UserProperty.CREATOR);
        final AppMetadata data3 = data.readTypedObject(AppMetadata.CREATOR);

        setUserProperty(data2, data3);
        reply.writeNoException();
        break;

      case 4:
        final AppMetadata data4 = data.readTypedObject(AppMetadata.CREATOR);
        recordAppInfo(data4);
        reply.writeNoException();
        break;

      case 5:
        final EventParcel event2 = data.readTypedObject(EventParcel.CREATOR);
        String data5 = data.readString();
        String data17 = data.readString();
        sendEventForPackage(event2, data5, data17);
        reply.writeNoException();
        break;

      case 6:
        final AppMetadata data6 = data.readTypedObject(AppMetadata.CREATOR);

        updateAppInfo(data6);
        reply.writeNoException();
        break;

      case 7:
        final AppMetadata data7 = data.readTypedObject(AppMetadata.CREATOR);
        // Booleans travel as ints, and any nonzero value means true.
        boolean data8 = data.readInt() != 0;

        List<UserProperty> list = getUserProperties(data7, data8);
        reply.writeNoException();
        // Writes the element count and then each element with its presence marker; a null list is
        // written as count -1.
        reply.writeTypedList(list);
        break;

      case 9:
        final EventParcel event4 = data.readTypedObject(EventParcel.CREATOR);
        String data9 = data.readString();

        byte[] eventBytes = encodeEvent(event4, data9);

        reply.writeNoException();
        // A null array is written as length -1, and a non-null one as its length followed by the
        // bytes.
        reply.writeByteArray(eventBytes);
        break;

      case 10:
        long l1 = data.readLong();
        String eventName = data.readString();
        String packageName = data.readString();
        String originName = data.readString();

        // The long is read first, before the three strings, in the same order as the method's
        // parameters.
        recordTimedEvent(l1, eventName, packageName, originName);
        reply.writeNoException();
        break;

      case 11:
        final AppMetadata data20 = data.readTypedObject(AppMetadata.CREATOR);

        String appValue = getAppValue(data20);
        reply.writeNoException();
        // A null string is still written, so the client gets an explicit null rather than a
        // missing value.
        reply.writeString(appValue);
        break;

      case 12:
        final EventRecord data10 = data.readTypedObject(EventRecord.CREATOR);
        final AppMetadata data11 = data.readTypedObject(AppMetadata.CREATOR);

        storeEventRecord(data10, data11);
        reply.writeNoException();
        break;

      case 13:
        final EventRecord data12 = data.readTypedObject(EventRecord.CREATOR);

        storeEventRecordWithoutApp(data12);
        reply.writeNoException();
        break;

      case 14:
        String data13 = data.readString();
        String data14 = data.readString();
        boolean data15 = data.readInt() != 0;
        // Here the AppMetadata is read last, after two strings and a boolean, while in case 7 it
        // comes first.
        final AppMetadata data16 = data.readTypedObject(AppMetadata.CREATOR);

        List<UserProperty> wlist = queryUserProperties(data13, data14, data15, data16);
        reply.writeNoException();
        reply.writeTypedList(wlist);
        break;

      case 15:
        String query1 = data.readString();
        String query2 = data.readString();
        String query3 = data.readString();
        // The boolean comes fourth, after three strings, matching the parameter order of
        // queryUserPropertiesForPackage.
        boolean data18 = data.readInt() != 0;

        List<UserProperty> wlist2 = queryUserPropertiesForPackage(query1, query2, query3, data18);
        reply.writeNoException();
        reply.writeTypedList(wlist2);
        break;

      case 16:
        String query4 = data.readString();
        String query5 = data.readString();
        // As in case 14, the metadata follows the strings, so the caller must write it last.
        final AppMetadata data19 = data.readTypedObject(AppMetadata.CREATOR);

        List<EventRecord> wlist3 = queryEventRecords(query4, query5, data19);
        reply.writeNoException();
        reply.writeTypedList(wlist3);
        break;

      case 17:
        String query6 = data.readString();
        String query7 = data.readString();
        String query8 = data.readString();

        List<EventRecord> wlist4 = queryEventRecordsForPackage(query6, query7, query8);
        reply.writeNoException();
        reply.writeTypedList(wlist4);
        break;

      case 18:
        final AppMetadata data21 = data.readTypedObject(AppMetadata.CREATOR);

        refreshAppInfo(data21);
        reply.writeNoException();
        break;

      default:
        // False signals that this code was not handled here.
        return false;
    }
    // True tells the caller that the transaction was handled and the reply is filled.
    return true;
  }
}
