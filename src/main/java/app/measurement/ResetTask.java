/*
 * Task run through a TaskHandler whose execute step calls reset on the given Scheduler.
 */
package app.measurement;

final class ResetTask extends Task {

  private final Scheduler scheduler;

  ResetTask(Scheduler scheduler, TaskHandler handler) {
    super(handler);
    this.scheduler = scheduler;
  }

  @Override
  public final void execute() {
    this.scheduler.reset();
  }
}
