package com.apple.transporter.core.archive;

import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.SimpleJSONProcessRunner;
import com.apple.transporter.core.util.SimpleProcessRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Leverages the macOS Apple Archive Utility 'aa' to perform extraction and listing of
 * files from AA archives.
 *
 */
public class AppleArchiveTool {

	/**
	 * Only the path is held; nothing is opened or checked here, so a missing archive shows up only
	 * when aa is run.
	 */
	private final Path archivePath;

	/**
	 * Constructor.
	 * @param archivePath The path to the archive we want to list contents of or extract files from
	 */
	public AppleArchiveTool(@Nonnull Path archivePath) {
		this.archivePath = archivePath;
	}

	/**
	 * Given a relative path (hopefully!) and a directory path, attempt to extract the file
	 *   into the provided directory.
	 * @param fileToExtract - A relative path to the file we're interested in extracting.
	 * @param destinationDir The directory in which we'd like to place the extracted file(s)
	 * @return The path to where we've extracted the file.
	 * @throws IOException if the extracted file cannot be found after running the extraction.
	 * @see #listContents() to obtain a list of the content you wish to enumerate.
	 */
	public Path extractFileToDirectory(@Nonnull String fileToExtract, @Nonnull Path destinationDir) throws IOException {

		// Somewhat naive, but we know where the path has to end up, so we'll generate an
		// absolute from this resolved path and test for it
		Path expectedPath = destinationDir.resolve(fileToExtract);

		// We do not really care about the standard out or err from the process,
		// so we use a simple process runner to call aa. The extraction commands in Linux
		// and Windows can (and should) be added here.
		new SimpleProcessRunner(getExtractParamsSupplier(fileToExtract, destinationDir).get()).run();

		// Then we check that the result path exists, and throw an exception, if it doesn't,
		//   or return with the resultant path --- this is a backstop against extraction
		//   failure.
		if (!Files.exists(expectedPath)) {
			// This also fires when the argument list was empty because the OS is not macOS, since
			// no process ever ran.
			throw new IOException(String.format("Extraction of file '%s' failed.", fileToExtract));
		}

		return expectedPath;
	}

	/**
	 * Lists the contents of the Apple Archive file path supplied to us when our class was
	 *  instantiated. This produces both a list of the content files and directories that
	 *  exist along with their metadata.
	 * @return A list of JSONObjects, each representing an archive entry.
	 * @throws IOException when something goes wrong in building a process to get
	 *   content, or, in parsing its result.
	 */
	public List<JSONObject> listContents() throws IOException {

		// We've got to use the JSON parsing runner specifically here to
		//   get the JSON most likely to resemble what AA outputs --- otherwise
		//   we end up with a map and not a list.
		SimpleJSONProcessRunner<JSONArray> jsonProcess = new SimpleJSONProcessRunner<>(getListParamsSupplier().get());
		// The cast in the loop below assumes every array element is a JSON object; any other
		// element fails with ClassCastException.
		JSONArray results = jsonProcess.execute();

		// Presized to the array length, so an empty listing yields an empty list rather than an
		// error.
		ArrayList<JSONObject> list = new ArrayList<>(results.size());
		for (Object result : results) {
			list.add((JSONObject) result);
		}

		return list;
	}

	/**
	 * Build the system-dependent process parameters list so that we can invoke the
	 *  Apple Archive utility to properly list the contents of the supplied AA file
	 *  supplied when this class was instantiated.
	 * @return - A list containing the process and all of its arguments
	 */
	private Supplier<List<String>> getListParamsSupplier() {

		// use the system utility to list the contents of our AA file, in JSON, so that
		//   we don't have to muck with parsing the output.
		if (OperatingSystemUtil.isOSMac()) {
			// The absolute path is computed when the supplier is invoked, not when this method
			// returns.
			return () -> List.of("/usr/bin/aa",
													 "list",
													 "-i",
													 this.archivePath.toAbsolutePath().toString(),
													 "-list-format", "json"
			);
		} if (OperatingSystemUtil.isOSLinux()) {
			// Linux, Windows and any other OS all get an empty argument list.
			return List::of;
		} if (OperatingSystemUtil.isOSWindows()) {
			return List::of;
		} else {
			return List::of;
		}
	}

	/**
	 * Build the system-dependent process parameters list so that we can invoke the
	 *  Apple Archive utility to properly extract the content of a specific relative path
	 *  within the supplied AA file, to the provided destination directory.
	 * @param fileToExtract The archive content (relative) path of the item we're interested
	 *                      	in extracting. If it's a directory, the whole thing will be
	 *                      	extracted --- and must be verified to have been extracted by
	 *                      	the caller.
	 * @param destinationDir The directory into which we will extract the item specified in
	 *                       	the aforementioned parameter.
	 * @return A list containing the process (argv) to run, and all of its arguments
	 * @see SimpleProcessRunner::run() That performs the results of our effort to determine
	 *                                   the execution pathway.
	 */
	private Supplier<List<String>> getExtractParamsSupplier(@Nonnull String fileToExtract,
																													@Nonnull Path destinationDir) {

		// use the system utility to extract the requested path from our AA file into
		//   the destination directory
		if (OperatingSystemUtil.isOSMac()) {
			// Both paths are made absolute so the result does not depend on the working directory
			// of the child process.
			return () -> List.of("/usr/bin/aa",
													 "extract",
													 "-i",
													 this.archivePath.toAbsolutePath().toString(),
													 "-d",
													 destinationDir.toAbsolutePath().toString(),
													 "-include-path",
													 fileToExtract);
		} if (OperatingSystemUtil.isOSLinux()) {
			// Off macOS the argument list is empty, so extraction cannot produce the file and the
			// caller throws IOException.
			return List::of;
			}
		else if (OperatingSystemUtil.isOSWindows()) {
			return List::of;
			}
		else { // unsupported OS
			return List::of;
		}
	}

	/**
	 * Just a convenience method for client code to probe at runtime if this class
	 *  will ever even have the chance of functioning well in its present environment,
	 *  based upon the presently detected operating system.
	 * @return Whether to bother with using this class or not.
	 */
	public static boolean isSupportedByOperatingSystem() {
		// Kept in step with the macOS-only branches above; if another OS gains commands, update
		// this too.
		return OperatingSystemUtil.isOSMac();
	}
}
