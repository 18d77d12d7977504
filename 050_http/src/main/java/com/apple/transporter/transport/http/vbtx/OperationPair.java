/*
 * Pairs an HTTP operation with the absolute path of the file its part comes from, so that Jackson
 * serializes both together through the JsonProperty fields.
 */
package com.apple.transporter.transport.http.vbtx;

import com.apple.transporter.transport.http.api.HttpOperation;
import com.apple.transporter.transport.http.impl.ExecutionContext;
import com.fasterxml.jackson.annotation.JsonProperty;

public class OperationPair {

    @JsonProperty
    public String filePath;

    @JsonProperty
    public HttpOperation operation;

    public static OperationPair from(ExecutionContext execContext) {
        OperationPair pair = new OperationPair();
        // toAbsolutePath resolves a relative path against the process's working directory.
        pair.filePath = execContext.operation.getFilePartInfo().getPath().toAbsolutePath().toString();
        pair.operation = execContext.operation;
        return pair;
    }
}
