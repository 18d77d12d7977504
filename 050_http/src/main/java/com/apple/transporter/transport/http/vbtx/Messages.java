/*
 * Defines the JSON message shapes that the uploader reads from the external upload tool's notice
 * lines, which Jackson fills into plain public fields. Each part-level message (start, progress,
 * retry, complete, failure) carries the file path and part number. Each also exposes getFile,
 * which JsonIgnore keeps out of JSON on both input and output. ErrorMessage is nested inside the
 * retry and failure messages, and MetricsMessage carries the end-of-run summary.
 */
package com.apple.transporter.transport.http.vbtx;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface Messages {

    /**
     * Error detail from the tool. toString renders all four fields, so the retry log line, which
     * formats it through a placeholder, shows them all, and so does VoiceBoxClientException, which
     * formats it with %s.
     */
    class ErrorMessage {

        @JsonProperty
        public String domain;

        @JsonProperty
        public int code;

        @JsonProperty
        public String message;

        @JsonProperty
        public Map<String, String> userInfo;

        @Override
        public String toString() {
            return "domain: " + this.domain + ", code: " + this.code + ", message: " + this.message
                + ", userInfo: " + this.userInfo;
        }
    }

    /**
     * A retryCount of zero marks a first attempt; any other value makes the uploader log the line
     * as a retry with that count.
     */
    class PartStart {

        @JsonProperty
        public String path;

        @JsonProperty
        public long partNumber;

        @JsonProperty
        public long retryCount;

        /**
         * Builds a new File from path on each call without touching the filesystem; a null path
         * throws NullPointerException from the File constructor.
         */
        @JsonIgnore
        public File getFile() {
            return new File(this.path);
        }

    }

    /**
     * Only bytesSent feeds the uploader's throughput monitor and package reporter, as the byte
     * count for this one event.
     */
    class PartProgress {

        @JsonProperty
        public String path;

        @JsonProperty
        public long partNumber;

        @JsonProperty
        public long partSize;

        @JsonProperty
        public long bytesSent;

        @JsonProperty
        public long totalBytesSent;

        @JsonIgnore
        public File getFile() {
            return new File(this.path);
        }
    }

    class PartRetry {
        @JsonProperty
        public String path;

        @JsonProperty
        public long partNumber;

        /**
         * lostBytes is the amount the uploader subtracts from its throughput total when this retry
         * is reported; waitSecs may be fractional.
         */
        @JsonProperty
        public long lostBytes;

        @JsonProperty
        public long retryCount;

        @JsonProperty
        public double waitSecs;

        @JsonProperty
        public ErrorMessage error;

        @JsonIgnore
        public File getFile() {
            return new File(this.path);
        }
    }

    class PartComplete {

        @JsonProperty
        public String path;

        @JsonProperty
        public long partNumber;

        @JsonProperty
        public String eTag;

        @JsonIgnore
        public File getFile() {
            return new File(this.path);
        }
    }

    class PartFailure {
        @JsonProperty
        public String path;

        @JsonProperty
        public long partNumber;

        /**
         * Jackson builds the URL from a string, so a malformed value makes the whole message fail
         * to parse.
         */
        @JsonProperty
        public URL url;

        @JsonProperty
        public List<ErrorMessage> errors;

        @JsonIgnore
        public File getFile() {
            return new File(this.path);
        }

    }

    class FileProgress {

        @JsonProperty
        public String path;

        @JsonProperty
        public long fileSize;

        @JsonProperty
        public long bytesSent;

        @JsonIgnore
        public File getFile() {
            return new File(this.path);
        }

        /**
         * Counts as finished only on an exact match, so bytesSent above fileSize is not finished;
         * both default to zero, so a message missing both fields reads as finished.
         */
        @JsonIgnore
        public boolean isFinished() {
            return this.bytesSent == this.fileSize;
        }
    }

    /**
     * The throughput unit travels separately as text in throughputUOM, and otherInfo holds extra
     * key/value pairs that the uploader logs one per line when present.
     */
    class MetricsMessage {

        @JsonProperty
        public long bytesSent;

        @JsonProperty
        public long bytesLost;

        @JsonProperty
        public long partsSent;

        @JsonProperty
        public long retryCount;

        @JsonProperty
        public long failureCount;

        @JsonProperty
        public double elapsedTimeSecs;

        @JsonProperty
        public double throughput;

        @JsonProperty
        public String throughputUOM;

        @JsonProperty
        public Map<String, String> otherInfo;

    }
}
