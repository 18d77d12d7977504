package com.apple.transporter.iris.corella.invoker;

/**
 * Holds the process-wide default {@link ApiClient}.
 */
public class Configuration {
    /**
     * Created once when the class loads, so all callers share this one client and its settings.
     */
    private static final ApiClient defaultApiClient = new ApiClient();

    /**
     * Get the default API client, the same instance on every call, so settings made on it are
     * seen by every holder.
     *
     * @return Default API client
     */
    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }
}
