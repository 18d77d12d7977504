/*
 * Finds repository.xml descriptors on disk, loads each one through RepositoryXmlReader and caches
 * the ones that load, sorted newest first. The candidates are the system descriptor under the
 * working directory's share/OSGi-Bundles and any file named repository.xml up to three levels
 * below the local config home's obr directory. getObsoletePaths separately lists obr entries whose
 * names the obsolete-version predicate accepts.
 */
package com.apple.transporter.launcher.asu;

import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RepositoryFinder {
	/**
	 * Null until the first getRepositories call; after that the cached list is returned, and later
	 * disk changes are not seen.
	 */
	private List<Repository> repositories;

	public RepositoryFinder() {
	}

	public synchronized List<Repository> getRepositories() {
		if (null == repositories) {
			repositories = getPaths() //
					.map(this::loadRepository) //
					.filter(p -> p.left == null) //
					.map(p -> p.right) //
					.sorted(Repository.reverseComparator()) //
					.collect(Collectors.toList());
		}
		return repositories;
	}

	private Stream<Path> getPaths() {
		// "../obr/{shortName}/{version}/repository.xml"
		Predicate<Path> matcher = (currentPath) -> currentPath.getFileName().endsWith("repository.xml");
		Path obrRoot = FileUtil.localConfigHome().toPath().resolve("obr");
		List<Path> repoXmlPaths = new ArrayList<Path>();

		// The system descriptor is added first, but the final order comes from the later sort.
		systemRepositoryXML().map(File::toPath).ifPresent(repoXmlPaths::add);

		try {
			// maxDepth 2 lets obr/name/version/repository.xml match: obr is listed at depth 0,
			// name at depth 1 and version at depth 2.
			walkPath(obrRoot, repoXmlPaths, matcher, 2, 0);
		} catch (IOException iox) {
			iox.printStackTrace(System.err);
		}

		return repoXmlPaths.parallelStream();
	}

	private Pair<Throwable, Repository> loadRepository(Path repoXmlPath) {
		try {
			RepositoryXmlReader repo = new RepositoryXmlReader(repoXmlPath.toUri().toURL());
			repo.load();

			// return repo exception is null
			return Pair.of(null, repo);

		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			return Pair.of(ex, null);
		}
	}

	public static List<Path> getObsoletePaths() {
		Predicate<String> obsoleteVersionsPredicate = SoftwareUpdateProperties.obsoleteVersionPredicate();
		Predicate<Path> matcher = (path) -> {
			// Only direct children of a directory named obr are tested against the predicate.
			String parentName = path.getParent().getFileName().toString();

			if ("obr".equals(parentName)) {
				String fileName = path.getFileName().toString();
				return obsoleteVersionsPredicate.test(fileName);
			}

			return false;
		};
		Path obrRoot = FileUtil.localConfigHome().toPath().resolve("obr");
		List<Path> repoXmlPaths = new ArrayList<>();

		try {
			walkPath(obrRoot, repoXmlPaths, matcher, 1, 0);
		} catch (IOException iox) {
			iox.printStackTrace(System.err);
		}

		return repoXmlPaths;
	}

	private static String installationRoot() {
		String path = System.getProperty("user.dir");
		return path;
	}

	public Optional<File> systemRepositoryXML() {
		String filename = installationRoot() + File.separatorChar + "share" + File.separatorChar + "OSGi-Bundles"
				+ File.separatorChar + "repository.xml";
		File repoXML = new File(filename);

		if (repoXML.exists() && repoXML.isFile()) {
			return Optional.ofNullable(repoXML);
		}

		return Optional.empty();
	}

	/**
	 * Recursively lists path and adds each readable entry the matcher accepts. Directories are
	 * descended while depth stays within maxDepth, and unreadable entries are reported but not
	 * visited. Errors inside a subdirectory are printed so the rest of the walk continues.
	 */
	private static void walkPath(Path path, List<Path> paths, Predicate<Path> matcher, int maxDepth, int depth)
			throws IOException {
		if (!Files.exists(path)) {
			return;
		}
		if (depth > maxDepth) {
			return;
		}

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
			stream.forEach(p -> {
				if (Files.isReadable(p)) {
					if (matcher.test(p)) {
						paths.add(p);
					}

					if (Files.isDirectory(p)) {
						try {
							walkPath(p, paths, matcher, maxDepth, depth + 1);
						} catch (IOException iox) {
							iox.printStackTrace(System.err);
						}
					}
				} else {
					System.err.println("path is not readable: " + p);
				}
			});
		}
	}

}
