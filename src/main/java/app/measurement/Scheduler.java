package app.measurement;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the work that is waiting to run; reset drops all of it.
 */
final class Scheduler {

  final List<Runnable> pending = new ArrayList<>();

  void reset() {
    pending.clear();
  }
}
