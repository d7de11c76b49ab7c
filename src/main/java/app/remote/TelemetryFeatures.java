/*
 * Declares the client-telemetry Feature, version 1, and an array listing it.
 */
package app.remote;

import com.google.android.gms.common.Feature;

/** Feature descriptors for client telemetry. */
public final class TelemetryFeatures {
  public static final Feature clientTelemetry = new Feature("CLIENT_TELEMETRY", 1L);

  public static final Feature[] allFeatures = {clientTelemetry};
}
