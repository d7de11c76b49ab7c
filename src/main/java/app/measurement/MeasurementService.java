/*
 * Binder interface for the measurement service. Its calls send or store events and event records,
 * record, update or refresh app metadata, encode an event to bytes, and read or set user
 * properties. Ten of the sixteen calls take an AppMetadata. The ForPackage variants and
 * recordTimedEvent take a package name instead, and storeEventRecordWithoutApp takes only the
 * record. MeasurementServiceStub turns incoming binder transactions into calls on these methods.
 */
package app.measurement;

import android.os.IInterface;

import java.util.List;

public interface MeasurementService extends IInterface {

  void recordTimedEvent(long eventTimeMillis, String eventName, String packageName, String originName);

  void storeEventRecord(EventRecord eventRecord, AppMetadata appMetadata);

  void updateAppInfo(AppMetadata appMetadata);

  /**
   * The stub writes the returned bytes straight into the reply as a length-prefixed byte array.
   */
  byte[] encodeEvent(EventParcel eventParcel, String dma);

  void sendEventForPackage(EventParcel eventParcel, String packageName, String originName);

  void storeEventRecordWithoutApp(EventRecord eventRecord);

  void sendEvent(EventParcel eventParcel, AppMetadata appMetadata);

  void refreshAppInfo(AppMetadata appMetadata);

  String getAppValue(AppMetadata appMetadata);

  List<UserProperty> queryUserPropertiesForPackage(String packageName, String eventNamePrefix, String eventNameSuffix, boolean includeInternalEvents);

  List<UserProperty> queryUserProperties(String packageName, String propertyNamePrefix, boolean includeInternalProperties, AppMetadata appMetadata);

  List<UserProperty> getUserProperties(AppMetadata appMetadata, boolean includeInternalProperties);

  void setUserProperty(UserProperty userProperty, AppMetadata appMetadata);

  List<EventRecord> queryEventRecords(String originPrefix, String eventNamePrefix, AppMetadata appMetadata);

  List<EventRecord> queryEventRecordsForPackage(String packageName, String originPrefix, String eventName);

  void recordAppInfo(AppMetadata appMetadata);
}
