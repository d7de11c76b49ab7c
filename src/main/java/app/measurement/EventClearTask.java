/*
 * Runnable that makes the service's delegate connect first, then asks it to clear the stored event
 * under the stored tag.
 */
package app.measurement;

final class EventClearTask implements Runnable {

  private final EventParcel event;
  private final String tag;
  private final ServiceHelper service;

  EventClearTask(ServiceHelper service, EventParcel event, String tag) {
    this.service = service;
    this.event = event;
    this.tag = tag;
  }

  @Override
  public final void run() {
    this.service.delegate.ensureConnected();

    this.service.delegate.clearEvent(this.event, this.tag);
  }
}
