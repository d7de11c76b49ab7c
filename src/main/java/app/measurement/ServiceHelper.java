package app.measurement;

/**
 * Hands events on to the measurement service through its delegate.
 */
final class ServiceHelper {

  final Delegate delegate;

  ServiceHelper(Delegate delegate) {
    this.delegate = delegate;
  }

  /**
   * The event that is to be handed on for the given app: the event itself.
   */
  EventParcel availableEvent(EventParcel event, AppMetadata appMetadata) {
    return event;
  }

  /**
   * The connection to the service, supplied by the caller.
   */
  interface Delegate {
    void ensureConnected();

    void clearEvent(EventParcel event, String tag);

    void onEventReceived(EventParcel event, AppMetadata appMetadata);
  }
}
