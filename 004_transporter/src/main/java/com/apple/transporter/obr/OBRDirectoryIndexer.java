package com.apple.transporter.obr;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.DirectoryLock;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.SleepUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.osgi.framework.Version;
import org.osgi.service.indexer.Capability;
import org.osgi.service.indexer.Requirement;
import org.osgi.service.indexer.ResourceIndexer;
import org.osgi.service.indexer.impl.types.TypedValue;
import org.osgi.service.indexer.impl.util.Tag;

/**
 * Indexes a set of files and produces a bundle repository description for
 * those files.  Can be started over multiple times, however each repository
 * that is to be created must begin with {@link #start()} and end with {@link #close()}.
 */
@SuppressWarnings("unused")
public class OBRDirectoryIndexer implements AutoCloseable {
	private final ResourceIndexer resourceIndexer;
	private final Version version;
	private final File resourceDir;
	private final File outputFile;

	/**
	 * Holds the files written since the last start(), so each file appears once per repository
	 * document; close() resets it.
	 */
	private Set<File> alreadyIndexed;
	private XMLStreamWriter xmlWriter;
	private FileWriter fileWriter;
	private DirectoryLock lock;
	private LaunchLogger logger;

	public OBRDirectoryIndexer(final ResourceIndexer resourceIndexer, final Version version, final File resourceDir) {
		this.resourceIndexer = resourceIndexer;
		this.version = version;
		this.resourceDir = resourceDir;
		// The index is always written inside the indexed directory, so start() deletes any earlier
		// index there.
		outputFile = new File(resourceDir, "repository.xml");
	}

	public void setLogger(LaunchLogger logger) {this.logger = logger;}

	/**
	 * Begin indexing a directory.  If {@link #index(File, Pair)} is called with a file that is already
	 * indexed, before {@link #close()}, without {@link #start()} to ready the indexer for a new
	 * output, it will be silently ignored.  If a file is given that is not already indexed when the
	 * {@code OBRDirectoryIndexer}'s lock is
	 * open, it will be indexed.  A {@link DirectoryLock} will be acquired on the resourceDir given
	 * to the constructor.  {@link #close()} must be called to free it.
	 *
	 * @throws IOException any {@link IOException} caused by interactions with the file system
	 */
	public synchronized void start() throws IOException, XMLStreamException {
		DirectoryLock tmpDirLock = null;
		try {// acquiring the directory lock is retried until it succeeds or times out
			// Retries are spaced by the given intervals and give up after 300 * 1000 ms, that is
			// five minutes of waiting for another holder to release the directory.
			final SleepUtil sleepUtil = new SleepUtil(75, 300, 300 * 1000);
			tmpDirLock = new DirectoryLock(resourceDir);
			final AutoCloseable lockHandle = sleepUtil.runRetryable(tmpDirLock::lock);
			// The field is set only after the lock succeeded, so assertLockExists() and close()
			// never act on an unacquired lock.
			lock = tmpDirLock;
		} catch (final IOException ioException) {
			if ((null != tmpDirLock) && (null != tmpDirLock)) { tmpDirLock.close(); }
			throw ioException;
		} catch (final Exception ex) {
			if (null != tmpDirLock) { tmpDirLock.close(); }
			throw new RuntimeException(ex);
		}
		// The old index is removed only while holding the lock, so no concurrent indexer sees it
		// half rewritten.
		if (outputFile.exists() && !outputFile.delete()) {
			throw new IOException("could not delete the repository index file: " + outputFile);
		}
		alreadyIndexed = new HashSet<>();
		final XMLOutputFactory xMLOutputFactory = XMLOutputFactory.newInstance();
		// The FileWriter is kept so close() can release it; closing the XML writer in close() is the
		// only place the document is finished and flushed.
		fileWriter = new FileWriter(outputFile);
		xmlWriter = xMLOutputFactory.createXMLStreamWriter(fileWriter);
		xmlWriter.writeStartDocument();
		xmlWriter.writeStartElement("repository");
		xmlWriter.writeAttribute("name", version.toString());
		// The increment is the wall-clock time in milliseconds at start, so each regenerated
		// repository gets a new value.
		xmlWriter.writeAttribute("increment", Long.valueOf(System.currentTimeMillis()).toString());
		xmlWriter.writeAttribute("xmlns", "http://www.osgi.org/xmlns/repository/v1.0.0");
	}

	/**
	 * Indexes the given file if it is not already indexed.  The indexed information will be written to an output file in the
	 * resourceDir given to the constructor named 'repository.xml'
	 *
	 * @param file the file to index
	 * @throws Exception any {@link IOException} caused by interactions with the file system, or {@link #start()} has not been
	 *                   called, or some other problem occurred while indexing the given file
	 */
	public synchronized void index(final File file, final Pair<String, String> checksums) throws Exception {
		assertLockExists();
		// A file already written to this document is skipped, so duplicate calls between start()
		// and close() add no second resource element.
		if (alreadyIndexed.contains(file)) { return; }
		logger.log("indexing file: " + file);
		writeIndexResult(resourceIndexer.indexFile(file), checksums);
		// Marked only after a successful write; if indexing throws, a later call tries the same
		// file again.
		alreadyIndexed.add(file);
	}

	/**
	 * Indexes all the files in the resource directory that have not already been indexed.  The indexed
	 * information will be written to an output file in the resourceDir given to the constructor named 'repository.xml'
	 *
	 * @throws Exception any {@link IOException} caused by interactions with the file system, or {@link #start()} has not been
	 *                   called, or some other problem occurred while indexing the files
	 */
	public synchronized void indexAnyOthers() throws Exception {
		assertLockExists();
		// Only ".jar" names not yet indexed are picked; listFiles returns null if the directory
		// cannot be read, which the stream would then fail on.
		final File[] otherFiles = resourceDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.getName().endsWith(".jar")) {
					return !alreadyIndexed.contains(pathname);
				} else {
					return false;
				}
			}
		});
		// Checksums are computed in parallel, but the XML writer is not used here; writing stays
		// on this thread in the loop below.
		final List<Pair<File, Pair<String, String>>> results = Arrays.stream(otherFiles)
				.parallel()
				.map(candidate -> {
					try {
						final Pair<String, String> candidateChecksums = FileUtil.md5AndSha256InputStream(new FileInputStream(candidate));
						return Pair.of(candidate, candidateChecksums);
					} catch (final Exception ex) {
						logger.logError("indexing of file failed: " + candidate, ex);
						// Empty checksums mark a failure and make the loop below skip the file
						// instead of aborting the whole pass.
						return Pair.of(candidate, Pair.of("", ""));
					}
				})
				.collect(Collectors.toList());
		for (final Pair<File, Pair<String, String>> result : results) {
			final File file = result.left;
			final Pair<String, String> checksums = result.right;
			if (checksums.left.isEmpty() || checksums.right.isEmpty()) { continue; }
			// Calling index() again re-checks alreadyIndexed, so files indexed meanwhile by
			// another call are not written twice.
			index(file, checksums);
		}
	}

	/**
	 * Closes output file.  Must be called to complete resource index output document and to free underlying directory {@link DirectoryLock}.
	 */
	@Override public synchronized void close() throws Exception {
		// The writer is null before start() or after an earlier close(), which makes close() safe
		// to call repeatedly.
		if (null != xmlWriter) {
			// Ends the repository element opened in start() before ending the document.
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();
			xmlWriter = null;
			fileWriter.close();
			fileWriter = null;
		}
		// Cleared here so a following start() begins a new repository with no carried-over files.
		alreadyIndexed = new HashSet<>();
		if (null != lock) {
			lock.close();
			lock = null;
		}
	}

	private void assertLockExists() {
		if (null == lock) {
			throw new IllegalStateException("directory was not locked, call start() before calling this method");
		}
	}

	private void writeIndexResult(final ResourceIndexer.IndexResult result, final Pair<String, String> checksums) throws XMLStreamException {
		xmlWriter.writeStartElement("resource");
		for (final Capability cap : result.capabilities) {
			final String namespace = cap.getNamespace();
			xmlWriter.writeStartElement("capability");
			xmlWriter.writeAttribute("namespace", namespace);
			final Map<String, Object> atts = cap.getAttributes();
			if (null != atts) {
				for (final Map.Entry<String, Object> entry : atts.entrySet()) {
					writeAttributeElement(entry.getKey(), entry.getValue());
				}
			}
			// Only an osgi.content capability gets checksums, written both inside it and as a
			// separate checksums capability right after it.
			boolean addChecksums = false;
			if (namespace.equals("osgi.content")) {
				writeAttributeElement("md5", checksums.left);
				writeAttributeElement("sha256", checksums.right);
				addChecksums = true;
			}
			final Map<String, String> directives = cap.getDirectives();
			if (null != directives) {
				for (final Map.Entry<String, String> entry : directives.entrySet()) {
					writeDirectiveElement(entry.getKey(), entry.getValue());
				}
			}
			xmlWriter.writeEndElement();
			// The extra capability is emitted after the content capability is ended, since
			// capabilities cannot nest.
			if (addChecksums) {
				xmlWriter.writeStartElement("capability");
				xmlWriter.writeAttribute("namespace", "com.apple.amp.checksums");
				writeAttributeElement("md5", checksums.left);
				writeAttributeElement("sha256", checksums.right);
				xmlWriter.writeEndElement();
			}
		}
		for (final Requirement req : result.requirements) {
			xmlWriter.writeStartElement("requirement");
			xmlWriter.writeAttribute("namespace", req.getNamespace());
			final Map<String, Object> atts = req.getAttributes();
			if (null != atts) {
				for (final Map.Entry<String, Object> entry : atts.entrySet()) {
					writeAttributeElement(entry.getKey(), entry.getValue());
				}
			}
			final Map<String, String> directives = req.getDirectives();
			if (null != directives) {
				for (final Map.Entry<String, String> entry : directives.entrySet()) {
					writeDirectiveElement(entry.getKey(), entry.getValue());
				}
			}
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();
	}

	private void writeAttributeElement(final String name, final Object value) throws XMLStreamException {
		if (value instanceof TypedValue) {
			final TypedValue tv = (TypedValue) value;
			// The tag carries a "name" attribute already written below, so that key is skipped
			// when copying.
			final Tag tag = tv.addTo(new Tag(name));
			final Map<String, String> atts = tag.getAttributes();
			// A TypedValue that yields no attributes is logged and left out rather than written as
			// an empty element.
			if ((null == atts) || atts.isEmpty()) {
				logger.log("Unable to process a TypedValue: " + tag.toString());
				return;
			}
			xmlWriter.writeStartElement("attribute");
			xmlWriter.writeAttribute("name", name);
			for (final Map.Entry<String, String> entry : atts.entrySet()) {
				if ("name".equals(entry.getKey())) { continue; }
				xmlWriter.writeAttribute(entry.getKey(), entry.getValue());
			}
			xmlWriter.writeEndElement();
		} else {
			// Null, empty or unsupported values are logged and left out.
			final OBRDirectoryIndexer.ValueType vt;
			try {
				vt = OBRDirectoryIndexer.ValueType.typeFor(value);
			} catch (final IllegalArgumentException | NullPointerException ex) {
				logger.log("Unable to process attribute " + name + ": " + ex.getMessage());
				return;
			}
			xmlWriter.writeStartElement("attribute");
			xmlWriter.writeAttribute("name", name);
			xmlWriter.writeAttribute("value", vt.convertToString(value));
			// String is the default type, so the type attribute is written only for other types;
			// booleans are typed as String.
			if (vt.type != OBRDirectoryIndexer.ScalarType.String) {
				xmlWriter.writeAttribute("type", vt.toString());
			}
			xmlWriter.writeEndElement();
		}
	}

	private void writeDirectiveElement(final String name, final String value) throws XMLStreamException {
		xmlWriter.writeStartElement("directive");
		xmlWriter.writeAttribute("name", name);
		xmlWriter.writeAttribute("value", value);
		xmlWriter.writeEndElement();
	}

	private enum ScalarType {
		String, Version, Long, Double
	}

	private static class ValueType {
		public final OBRDirectoryIndexer.ScalarType type;
		public final boolean list;

		private ValueType(OBRDirectoryIndexer.ScalarType type, boolean list) {
			this.type = type;
			this.list = list;
		}

		@Override
		public String toString() { return list ? "List<" + type.name() + ">" : type.name(); }

		public String convertToString(Object value) {

			if (!list) {
				// Scalars use their own toString(), so a Version such as 1.2.3 is written as
				// "1.2.3".
				return value.toString();
			}

			// An object array is viewed as a list; any other list value is a Collection.
			final Collection<?> coll = (value instanceof Object[]) ? Arrays.asList((Object[]) value) : (Collection<?>) value;
			final StringBuilder sb = new StringBuilder();
			int count = 0;
			for (Iterator<?> i = coll.iterator(); i.hasNext(); ) {
				Object obj = i.next();

				// Elements are comma-joined without spaces: [1, 2, 3] becomes "1,2,3".
				if (count++ > 0) {
					sb.append(',');
				}

				sb.append(obj);
			}

			return sb.toString();

		}

		private static OBRDirectoryIndexer.ValueType scalar(OBRDirectoryIndexer.ScalarType type) {
			return new OBRDirectoryIndexer.ValueType(type, false);
		}

		private static OBRDirectoryIndexer.ValueType list(OBRDirectoryIndexer.ScalarType type) {
			return new OBRDirectoryIndexer.ValueType(type, true);
		}

		public static OBRDirectoryIndexer.ValueType typeFor(final Object value) throws IllegalArgumentException {
			// A NullPointerException is thrown even though only IllegalArgumentException is
			// declared.
			if (value == null) { throw new NullPointerException("Null values not supported."); }

			final OBRDirectoryIndexer.ValueType result;
			if (value instanceof String) {
				result = OBRDirectoryIndexer.ValueType.scalar(OBRDirectoryIndexer.ScalarType.String);
			} else if (value instanceof Version) {
				result = OBRDirectoryIndexer.ValueType.scalar(OBRDirectoryIndexer.ScalarType.Version);
			} else if ((value instanceof Double) || (value instanceof Float)) {
				result = OBRDirectoryIndexer.ValueType.scalar(OBRDirectoryIndexer.ScalarType.Double);
			} else if (value instanceof Number) {
				result = OBRDirectoryIndexer.ValueType.scalar(OBRDirectoryIndexer.ScalarType.Long);
			} else if (value instanceof Boolean) {
				result = OBRDirectoryIndexer.ValueType.scalar(OBRDirectoryIndexer.ScalarType.String);
			} else if (value instanceof Collection) {
				final Collection<?> coll = (Collection<?>) value;
				// The element type comes from the first element only, so an empty collection has
				// no type and mixed collections are typed by their head.
				if (coll.isEmpty()) { throw new IllegalArgumentException("Cannot determine scalar type of empty collection."); }
				final OBRDirectoryIndexer.ValueType elemType = typeFor(coll.iterator().next());
				result = OBRDirectoryIndexer.ValueType.list(elemType.type);
			} else if (value.getClass().isArray()) {
				// Primitive arrays such as int[] pass isArray() but fail this cast with a
				// ClassCastException.
				final Object[] array = (Object[]) value;
				if (array.length == 0) { throw new IllegalArgumentException("Cannot determine scalar type of empty array."); }
				final OBRDirectoryIndexer.ValueType elemType = typeFor(array[0]);
				result = OBRDirectoryIndexer.ValueType.list(elemType.type);
			} else {
				throw new IllegalArgumentException("Unsupported type: " + value.getClass().getName() + " with value of: " + value);
			}
			return result;
		}
	}

}
