/*
 * Callback contract for finishing a job with a reschedule flag, handling an Intent, and deciding
 * retries from a count.
 */
package app.measurement;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallback {

  void finishJob(JobParameters jobParameters, boolean wantsReschedule);

  void handleIntent(Intent intent);

  boolean shouldRetry(int retryCount);
}
