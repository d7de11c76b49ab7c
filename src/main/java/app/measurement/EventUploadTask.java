/*
 * Runnable that passes its event and app metadata through the service's availableEvent, then,
 * after ensureConnected, sends the returned event to the delegate.
 */
package app.measurement;

final class EventUploadTask implements Runnable {

  private final AppMetadata appMetadata;
  private final EventParcel event;
  private final ServiceHelper service;

  EventUploadTask(ServiceHelper service, EventParcel event, AppMetadata appMetadata) {
    this.service = service;
    this.event = event;
    this.appMetadata = appMetadata;
  }

  @Override
  public final void run() {
    EventParcel result = service.availableEvent(this.event, this.appMetadata);
    this.service.delegate.ensureConnected();
    // The event from availableEvent is sent here, not the one given to the constructor.
    this.service.delegate.onEventReceived(result, this.appMetadata);
  }
}
