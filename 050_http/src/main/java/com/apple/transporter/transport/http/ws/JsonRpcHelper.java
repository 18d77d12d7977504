/*
 * Turns a failed web service result into the one-element ServiceError list that ServiceException
 * takes. The error's code and title come from the result's error code and message; id, detail and
 * source are always empty.
 */
package com.apple.transporter.transport.http.ws;

import com.apple.transporter.core.ws.dto.results.BaseResults;
import com.apple.transporter.results.api.ServiceError;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public class JsonRpcHelper {

    private JsonRpcHelper() {}

    public static List<ServiceError> resultIntoServiceError( BaseResults results ) {

        // Precondition: only failed results are accepted; a successful one throws
        // IllegalArgumentException.
        if ( results.didSucceed() ) {
            throw new IllegalArgumentException("Results were successful. Check the results.didFail() method before calling.");
        }

        ServiceError error = new ServiceError(){

            @Nonnull
            public Optional<String> getId() {
                return Optional.empty();
            }

            @Nonnull
            @Override
            public Optional<String> getCode() {
                // A null error code gives an empty Optional; otherwise its string form is used, so
                // an error code of 1234 becomes "1234".
                return Optional.ofNullable(results.getErrorCode()).map(Objects::toString);
            }

            @Nonnull
            public java.lang.String getStatus() {
                // The status repeats the error message, the same text as the title.
                return results.getErrorMessage();
            }

            @Nonnull
            @Override
            public String getTitle() {
                return results.getErrorMessage();
            }

            @Nonnull
            @Override
            public Optional<String> getDetail() {
                return Optional.empty();
            }

            @Nonnull
            public Optional<String> getSource() {
                return Optional.empty();
            }
        };

        // List.of gives an immutable one-element list.
        return List.of(error);

    }
}
