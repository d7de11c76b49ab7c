package app.measurement;

/**
 * A piece of work that its handler runs.
 */
abstract class Task {

  private final TaskHandler handler;

  Task(TaskHandler handler) {
    this.handler = handler;
  }

  abstract void execute();

  /**
   * Hands this task to its handler, which runs it on the handler's thread.
   */
  final void schedule() {
    handler.post(this);
  }
}
