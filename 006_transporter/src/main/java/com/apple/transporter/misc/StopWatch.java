package com.apple.transporter.misc;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Measures the time of named steps of a task.
 */
public class StopWatch {
	private final String name;
	private final long start = System.nanoTime();
	private final List<String> splits = new ArrayList<>();
	private long last = start;
	private long end = -1;

	public StopWatch(String name) {
		this.name = name;
	}

	/** Records the time since the previous split under the label. */
	public void split(String label) {
		final long now = System.nanoTime();
		splits.add(label + ": " + (now - last) / 1_000_000 + " ms");
		last = now;
	}

	public void stop() {
		end = System.nanoTime();
	}

	public void printSplits(PrintStream out) {
		out.println(name + ": " + ((end < 0 ? System.nanoTime() : end) - start) / 1_000_000 + " ms");
		for (String split : splits) {
			out.println("\t" + split);
		}
	}
}
