package com.apple.transporter.corella.internal.api;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.iris.corella.invoker.ApiClient;
import com.apple.transporter.iris.corella.invoker.ApiException;
import com.apple.transporter.params.api.ParamCheck;

import javax.annotation.Nonnull;

/**
 * Supports the configuration and use of the raw REST client underneath Corella.
 *
 */
public interface CorellaClient {

    /**
     * Configures the underlying REST client so that it can be handed out by getApiClient.
     */
    void configure();

    /**
     * Gets the raw REST interface to the service.
     *
     * @return an ApiClient instance that gets the goodness done.
     * @throws IllegalStateException when the api client's been accessed before it has been configured.
     */
    @Nonnull ApiClient getApiClient();

    /**
     * Logs the status code and message of an exception thrown by the client.
     *
     * @param apiException the exception received from the client
     */
    default void logApiException(@Nonnull ApiException apiException) {
        // The null check runs before logging so a missing exception fails fast instead of
        // producing a vague error.
        ParamCheck.requireNonNull(apiException, "apiException");
        // Only the code and message are logged; the response body and stack trace are left out.
        Logger.error(
                "Received an error from the server. code: " + apiException.getCode() + " - " + apiException.getMessage());
    }
}
