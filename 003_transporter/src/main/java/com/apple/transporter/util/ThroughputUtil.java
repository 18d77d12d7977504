/*
 * Turns byte counts, transfer rates and durations into readable text using decimal (1000-based)
 * units. getBytesUOM picks a divisor, a number format and a unit suffix. The string and pair
 * helpers build on getBytesUOM, and the duration helper splits milliseconds into minutes and
 * seconds.
 */
package com.apple.transporter.util;

import com.apple.transporter.core.util.Pair;

import java.text.NumberFormat;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Simple utilities to convert "throughput" type values (long integers) to
 * human-readable strings
 */
public class ThroughputUtil {

	/**
	 * These are powers of ten, not of 1024.
	 */
	public static final long PB_BYTES = 1000000000000000L;
	public static final long TB_BYTES = 1000000000000L;
	public static final long GB_BYTES = 1000000000L;
	public static final long MB_BYTES = 1000000L;
	public static final long KB_BYTES = 1000L;

	
	/**
	 * convert a #of bytes to a {@link String} with appropriate SI units
	 * 
	 * @param bytes number of bytes
	 */
	public static String getBytesAsString(final long bytes) {
		
		final Triple<Double, String, String> result = getBytesUOM(bytes);

		// Only the value is used by the format; the suffix is appended afterwards with a space.
		String numericResult = String.format(result.getMiddle(), result.getLeft(), result.getRight());
		
		return numericResult + " " + result.getRight();
	}
	
	/**
	 * Comparisons are strict, so exactly 1,000,000 bytes gives "1,000.000 kB", and 1000 bytes or
	 * fewer stay whole bytes. For example, 1,500,000 becomes 1.5 with "MB", which prints as "1.500
	 * MB". Exactly 1 prints as "1 byte".
	 */
	static public Triple<Double, String, String> getBytesUOM(long numberOfBytes) {
		final long bytesPerUOM;
		final String suffix;
		final String numericFormat;
		if (numberOfBytes > PB_BYTES) {
            numericFormat = "%,.3f";
			bytesPerUOM = PB_BYTES;
			suffix = "PB";
		} else if (numberOfBytes > TB_BYTES) {
            numericFormat = "%,.3f";
			bytesPerUOM = TB_BYTES;
			suffix = "TB";
		} else if (numberOfBytes > GB_BYTES) {
            numericFormat = "%,.3f";
			bytesPerUOM = GB_BYTES;
			suffix = "GB";
		} else if (numberOfBytes > MB_BYTES) {
            numericFormat = "%,.3f";
			bytesPerUOM = MB_BYTES;
			suffix = "MB";
		} else if (numberOfBytes > KB_BYTES) {
            numericFormat = "%,.3f";
			bytesPerUOM = KB_BYTES;
			suffix = "kB";
		} else {
			numericFormat = "%,.0f";
			bytesPerUOM = 1;
			if (numberOfBytes == 1) {
				suffix = "byte";
			} else {
				suffix = "bytes";
			}

        }
        double value = (double)numberOfBytes/(double)bytesPerUOM;
		return Triple.of(value, numericFormat, suffix);
	}

	public static String getThroughputPerSecondString(final long elapsedTimeInMillis, final long totalBytesTransferred) {
		if (elapsedTimeInMillis <= 0) {
			return "0 bytes/sec";
		}
		
		// Integer division truncates the rate. For example, 5,000,000 bytes over 2,000 ms gives
		// 2,500,000, which prints as "2.500 MB/sec".
		final long bytesPerSecond = (totalBytesTransferred * 1000 / elapsedTimeInMillis);
		
		String bytesString = ThroughputUtil.getBytesAsString(bytesPerSecond);
		return bytesString + "/sec";
	}

	/**
	 * Works like the string form, but returns the scaled number and a unit such as "MB/sec"; a
	 * non-positive time yields 0.0 bytes/sec.
	 */
	public static Pair<Double,String> getThroughputWithUOM(final long elapsedTimeInMillis, final long totalBytesTransferred) {
		if (elapsedTimeInMillis <= 0) {
			return Pair.of(0.0, "bytes/sec");
		}
		
		final long bytesPerSecond = (totalBytesTransferred * 1000 / elapsedTimeInMillis);
		
		Triple<Double, String, String> result = ThroughputUtil.getBytesUOM(bytesPerSecond);
		return Pair.of(result.getLeft(), result.getRight() + "/sec");
	}

	public static String getDurationMillisAsString(final long durationTimeInMillis) {
		String formattedValue = "0 seconds";
		if (durationTimeInMillis > 0) {
			// For example, 125,500 ms is 125.5 s, which splits into 2 minutes and 5.5 seconds and
			// prints as "2 minutes, 5.5 seconds" in the default locale's number format. Zero or
			// negative input gives "0 seconds".
			float deltaSecs = durationTimeInMillis / 1000.0f;

			double mins = Math.floor(deltaSecs / 60.0);
			double secs = deltaSecs - (mins * 60);

			NumberFormat f = NumberFormat.getNumberInstance();
			f.setMaximumFractionDigits(2);
			String minPart = f.format(mins);
			String secPart = f.format(secs);

			formattedValue = minPart + " minutes, " + secPart + " seconds";
		}
		return formattedValue;
	}

}
