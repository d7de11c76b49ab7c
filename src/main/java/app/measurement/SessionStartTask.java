/*
 * Runnable that switches a SessionOwner to a new session. With addStartEvent set, it first emits
 * an event for the owner's current session. It logs a "_vs" event with origin "auto" when the new
 * session differs from the one being ended, and attaches the ended session's name, id and index.
 * Finally it stores the new session in both the owner's field and its session store.
 */
package app.measurement;

import android.os.Bundle;

import java.util.Objects;

final class SessionStartTask implements Runnable {

  private final boolean addStartEvent;

  private final Session session;
  private final Session sessionToEnd;

  private final SessionOwner scheduler;

  SessionStartTask(
          SessionOwner scheduler,
          boolean addStartEvent,
          Session sessionToEnd,
          Session sessionToStart) {
    this.scheduler = scheduler;
    this.addStartEvent = addStartEvent;
    this.sessionToEnd = sessionToEnd;
    this.session = sessionToStart;
  }

  @Override
  public final void run() {
    // The current session is read before it is replaced at the end of run, so its event refers to
    // the old session.
    if (this.addStartEvent) {
      SessionOwner manager = this.scheduler;
      if (manager.session != null) {
        manager.sessionEvent(manager.session);
      }
    }
    // The event is only logged when the new session differs from the previous one
    boolean sessionTypeDifferent = true;
    // A null sessionToEnd always logs. Otherwise sessions match only when index, id and name are
    // all equal, with two nulls counting as equal. For example, the same index and id with names
    // "a" and "b" still logs.
    if (sessionToEnd != null) {
      if (sessionToEnd.index == this.session.index) {
        if (Objects.equals(this.sessionToEnd.id, this.session.id)) {
          sessionTypeDifferent = !Objects.equals(
                  this.sessionToEnd.name,
                  this.session.name);
        }
      }
    }

    if (sessionTypeDifferent) {
      Bundle paramsBundle = new Bundle();
      // Parameters of the new session go in first, and the previous-session keys are added on top
      // of them.
      SessionOwner.addSessionParams(this.session, paramsBundle, true);
      if (this.sessionToEnd != null) {
        if (this.sessionToEnd.name != null) {
          paramsBundle.putString("_pn", this.sessionToEnd.name);
        }
        // "_pc" and "_pi" are added even when the id is null, while "_pn" is left out for a null
        // name.
        paramsBundle.putString("_pc", this.sessionToEnd.id);
        paramsBundle.putLong("_pi", this.sessionToEnd.index);
      }
      this.scheduler.getAnalytics().logEvent("auto", "_vs", paramsBundle);
    }

    // Both the owner's field and the store are updated, the same way SessionEndTask clears both,
    // so the two never disagree.
    this.scheduler.session = this.session;
    SessionOwner manager = this.scheduler;
    manager.getSessionStore().setCurrentSession(this.session);
  }
}
