/*
 * Transfer figures for one file; VbtxHelper sums bytesTransferred and bytesLost over a request's
 * files and prints durationSecs per file.
 */
package com.apple.transporter.vbtx.api;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VbtxStatistic {
    @JsonProperty(value = "duration_secs")
    public Double durationSecs;

    @JsonProperty(value = "bytes_transferred")
    public Long bytesTransferred;

    @JsonProperty(value = "bytes_lost")
    public Long bytesLost;

    @JsonProperty(value = "attempts_made")
    public Long attemptsMade;

    @JsonProperty(value = "part_count")
    public Long partCount;

    @JsonProperty(value = "bytes_per_second")
    public Double bytesPerSecond;
}
