/*
 * Runnable that emits a session event for the given session through its SessionOwner. It then
 * clears the owner's current session in both the owner's field and its session store.
 */
package app.measurement;

final class SessionEndTask implements Runnable {

  private final Session session;
  private final SessionOwner sessionOwner;

  SessionEndTask(SessionOwner sessionOwner, Session session) {
    this.sessionOwner = sessionOwner;
    this.session = session;
  }

  @Override
  public final void run() {
    sessionOwner.sessionEvent(session);
    // The event is emitted before clearing, and the field and the store are both set to null so
    // they stay in step.
    SessionOwner manager = this.sessionOwner;
    manager.session = null;
    manager.getSessionStore().setCurrentSession(null);
  }
}
