package app.measurement;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the thread of the given looper.
 */
final class TaskHandler {

  private final Handler handler;

  TaskHandler(Looper looper) {
    this.handler = new Handler(looper);
  }

  void post(final Task task) {
    handler.post(task::execute);
  }
}
