package app.measurement;

import android.os.Bundle;

/**
 * Holds the current session, keeps it in the session store and logs session events.
 */
final class SessionOwner {

  Session session;
  private final SessionStore sessionStore;
  private final Analytics analytics;

  SessionOwner(SessionStore sessionStore, Analytics analytics) {
    this.sessionStore = sessionStore;
    this.analytics = analytics;
  }

  SessionStore getSessionStore() {
    return sessionStore;
  }

  Analytics getAnalytics() {
    return analytics;
  }

  /**
   * Logs the session event "_e" with the parameters of the given session.
   */
  void sessionEvent(Session session) {
    Bundle params = new Bundle();
    addSessionParams(session, params, true);
    analytics.logEvent("auto", "_e", params);
  }

  /**
   * Puts the session's name ("_sn", left out when null), id ("_sc") and index ("_si") into the
   * params; without overwrite, params that already hold a session keep it.
   */
  static void addSessionParams(Session session, Bundle params, boolean overwrite) {
    if (!overwrite && params.containsKey("_sc")) {
      return;
    }
    if (session.name != null) {
      params.putString("_sn", session.name);
    } else {
      params.remove("_sn");
    }
    params.putString("_sc", session.id);
    params.putLong("_si", session.index);
  }

  /**
   * Keeps the current session in memory for the owner's store.
   */
  static final class SessionStore {
    private Session currentSession;

    void setCurrentSession(Session session) {
      this.currentSession = session;
    }

    Session getCurrentSession() {
      return currentSession;
    }
  }

  /**
   * Where events are logged to, supplied by the caller.
   */
  interface Analytics {
    void logEvent(String origin, String name, Bundle params);
  }
}
