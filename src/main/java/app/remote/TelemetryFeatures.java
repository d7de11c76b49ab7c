package app.remote;

import app.feature.ApiFeature;

/** Feature descriptors for client telemetry. */
public final class TelemetryFeatures {
  public static final ApiFeature clientTelemetry = new ApiFeature("CLIENT_TELEMETRY", 1L);

  /**
   * Lists every feature declared in this class.
   */
  public static final ApiFeature[] allFeatures = {clientTelemetry};
}
