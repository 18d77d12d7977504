/*
 * Writes an OSGi repository index, `repository.xml`, into one directory, describing the jars there
 * as resource, capability and requirement elements. Callers must call `start()` first, then
 * `index` and/or `indexAnyOthers`, then `close()`. `start()` removes any old index, locks the
 * directory and opens the repository element. Each indexed jar becomes one resource element,
 * holding the capabilities and requirements reported by the `ResourceIndexer`, plus the caller's
 * MD5/SHA-256 checksums. `close()` finishes the document and releases the lock. Indexing logs
 * through the logger, so `setLogger` must be called before any jar is indexed.
 */
package com.apple.transporter.obr;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.DirectoryLock;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.osgi.framework.Version;
import org.osgi.service.indexer.Capability;
import org.osgi.service.indexer.Requirement;
import org.osgi.service.indexer.ResourceIndexer;
import org.osgi.service.indexer.impl.types.TypedValue;
import org.osgi.service.indexer.impl.util.Tag;

public class OBRDirectoryIndexer implements AutoCloseable {

    private final ResourceIndexer resourceIndexer;
    private final Version version;
    private final File resourceDir;
    private final File outputFile;
    /**
     * Files already written during the current start/close session. It is created by `start()` and
     * cleared by `close()`, so a file passed twice yields one resource element, and
     * `indexAnyOthers` skips jars indexed explicitly.
     */
    private Set<File> alreadyIndexed;
    private XMLStreamWriter xmlWriter;
    private FileWriter fileWriter;
    /**
     * Held from `start()` until `close()`, so the whole index is written while the resource
     * directory is locked.
     */
    private DirectoryLock lock;
    private LaunchLogger logger;
    
    public OBRDirectoryIndexer(final ResourceIndexer resourceIndexer, final Version version, final File resourceDir) {
        this.resourceIndexer = resourceIndexer;
        this.version = version;
        this.resourceDir = resourceDir;
        // The index is written into the directory it describes. Its `.xml` name keeps
        // `indexAnyOthers`' jar filter from picking it up.
        this.outputFile = new File(resourceDir, "repository.xml");
    }
    
    public void setLogger(LaunchLogger logger) {
        this.logger = logger;
    }
    
    public void start() throws IOException, XMLStreamException {
        // The old index is deleted before the lock is taken; if deletion fails, start aborts
        // before anything is locked or opened.
        if (outputFile.exists()) {
            if (!outputFile.delete()) {
                throw new IOException("could not delete the repository index file: " + outputFile);
            }
        }
        lock = new DirectoryLock(resourceDir);
        lock.lock();
        alreadyIndexed = new HashSet<>();
        final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        fileWriter = new FileWriter(outputFile);
        xmlWriter = outputFactory.createXMLStreamWriter(fileWriter);

        // <repository name='sample' increment='0'>
        xmlWriter.writeStartDocument();
        xmlWriter.writeStartElement("repository");
        xmlWriter.writeAttribute("name", version.toString());
        // The increment is the current time in milliseconds, so each rebuild stamps the index with
        // the time it was written.
        xmlWriter.writeAttribute("increment", Long.valueOf(System.currentTimeMillis()).toString());
        // The namespace is emitted through `writeAttribute`, as an ordinary attribute on the root
        // element.
        xmlWriter.writeAttribute("xmlns", "http://www.osgi.org/xmlns/repository/v1.0.0");
    }

    private void assertLockExists() {
        if (null==lock) {
            throw new IllegalStateException("directory was not locked, call start() before calling this method");
        }
    }

    /**
     * Requires a prior `start()`. `checksums.left` is the MD5 and `checksums.right` the SHA-256;
     * they are attached to the jar's content capability.
     */
    public void index(final File file, Pair<String,String> checksums) throws Exception {
        assertLockExists();
        // Duplicates are detected by `File` equality, which compares abstract paths, so the same
        // jar reached by two different path spellings is indexed twice.
        if (alreadyIndexed.contains(file)) return;
        logger.log("indexing file: " + file);
        writeIndexResult(resourceIndexer.indexFile(file), checksums);
        // The file is recorded only after its resource element was written, so a file whose
        // indexing threw is not marked done.
        alreadyIndexed.add(file);
    }
    
    public void indexAnyOthers() throws Exception {
        assertLockExists();
        // Only direct children of the resource directory ending in `.jar` that were not already
        // indexed are picked; subdirectories are not searched.
        File[] otherFiles = resourceDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.getName().endsWith(".jar")) {
                    return !alreadyIndexed.contains(pathname);
                }
                return false;
            }
        });
        for(File otherFile : otherFiles) {
            // Each jar is checksummed and indexed in its own try, so one unreadable or invalid jar
            // is logged and the rest are still indexed.
            try {
                Pair<String,String> checksums = FileUtil.md5AndSha256InputStream(new FileInputStream(otherFile));
                index(otherFile, checksums);
            } catch (Exception ex) {
                logger.logError("indexing of file failed: " + otherFile, ex);
            }
        }
    }
    
    @Override
    public void close() throws Exception {
        // Closes the root repository element opened in `start()`, then flushes and closes both
        // writers before the lock is released.
        xmlWriter.writeEndElement();
        xmlWriter.writeEndDocument();
        xmlWriter.flush();
        xmlWriter.close();
        xmlWriter = null;
        fileWriter.close();
        fileWriter = null;
        alreadyIndexed = null;
        // The lock is released only after the file is fully written and closed.
        lock.close();
        lock = null;
    }

    /**
     * Emits one resource element. Capabilities come first, each with attribute elements followed
     * by directive elements, then requirements in the same form. Null attribute or directive maps
     * are skipped.
     */
    private void writeIndexResult(final ResourceIndexer.IndexResult result, Pair<String,String> checksums) throws XMLStreamException {
        // <resource>
        xmlWriter.writeStartElement("resource");

        for (final Capability cap : result.capabilities) {
            final String namespace = cap.getNamespace();

            xmlWriter.writeStartElement("capability"); // <capability>
            xmlWriter.writeAttribute("namespace", namespace);

            Map<String,Object> atts = cap.getAttributes();
            if (null!=atts) {
                for(Map.Entry<String,Object> entry : atts.entrySet()) {
                    writeAttributeElement(entry.getKey(), entry.getValue());
                }
            }

            boolean addChecksums = false;
            // For the content capability, the md5 and sha256 attributes are appended after the
            // indexer's own attributes and before its directives.
            if (namespace.equals("osgi.content")) {
                writeAttributeElement("md5", checksums.left);
                writeAttributeElement("sha256", checksums.right);
                addChecksums = true;
            }
            
            Map<String,String> directives = cap.getDirectives();
            if (null!=directives) {
                for(Map.Entry<String,String> entry : directives.entrySet()) {
                    writeDirectiveElement(entry.getKey(), entry.getValue());
                }
            }
            xmlWriter.writeEndElement(); // </capability>
            // The same checksums are repeated in a separate capability with its own namespace,
            // written right after the content capability closes.
            if (addChecksums) {
                xmlWriter.writeStartElement("capability"); // <capability>
                xmlWriter.writeAttribute("namespace", "com.apple.amp.checksums");
                writeAttributeElement("md5", checksums.left);
                writeAttributeElement("sha256", checksums.right);
                xmlWriter.writeEndElement(); // </capability>
            }
        }
        // Requirements get the same attribute/directive layout as capabilities but never carry
        // checksums.
        for (final Requirement req : result.requirements) {
            xmlWriter.writeStartElement("requirement"); // <requirement>
            xmlWriter.writeAttribute("namespace", req.getNamespace());

            Map<String,Object> atts = req.getAttributes();
            if (null!=atts) {
                for(Map.Entry<String,Object> entry : atts.entrySet()) {
                    writeAttributeElement(entry.getKey(), entry.getValue());
                }
            }

            Map<String,String> directives = req.getDirectives();
            if (null!=directives) {
                for(Map.Entry<String,String> entry : directives.entrySet()) {
                    writeDirectiveElement(entry.getKey(), entry.getValue());
                }
            }

            xmlWriter.writeEndElement(); // </requirement>
        }

        xmlWriter.writeEndElement(); // resource
    }

    /**
     * `TypedValue`s are rendered through a `Tag` and copied over. Other values are typed by
     * `ValueType`. For example, `Integer` 42 gives `name`, `value="42"` and `type="Long"`, and
     * `List.of("a","b")` gives `value="a,b"` and `type="List<String>"`.
     */
    private void writeAttributeElement(String name, Object value) throws XMLStreamException {
        if (value instanceof TypedValue) {
            TypedValue tv = (TypedValue) value;
            Tag tag = tv.addTo(new Tag(name));
            Map<String,String> atts = tag.getAttributes();
            if (null!=atts && !atts.isEmpty()) {
                xmlWriter.writeStartElement("attribute");
                xmlWriter.writeAttribute("name", name);
                for(Map.Entry<String,String> entry : atts.entrySet()) {
                    // `name` is skipped because it was already written from the parameter; writing
                    // it twice would repeat the attribute.
                    if ("name".equals(entry.getKey())) continue;
                    xmlWriter.writeAttribute(entry.getKey(), entry.getValue());
                }
                xmlWriter.writeEndElement();
            } else {
                logger.log("Unable to process a TypedValue: " + tag.toString());
            }
        } else {
            // Null, empty or unsupported values are logged and left out.
            ValueType vt;
            try {
                vt = ValueType.typeFor(value);
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log("Unable to process attribute " + name + ": " + ex.getMessage());
                return;
            }
            xmlWriter.writeStartElement("attribute");
            xmlWriter.writeAttribute("name", name);
            xmlWriter.writeAttribute("value", vt.convertToString(value));
            // The type attribute is omitted for String, which also covers `Boolean`, since
            // `typeFor` maps `Boolean` to String; `true` is written as just `value="true"`.
            if(ScalarType.String != vt.type) {
                xmlWriter.writeAttribute("type", vt.toString());
            }
            xmlWriter.writeEndElement();
        }
    }

    private void writeDirectiveElement(String name, String value) throws XMLStreamException {
        xmlWriter.writeStartElement("directive");
        xmlWriter.writeAttribute("name", name);
        xmlWriter.writeAttribute("value", value);
        xmlWriter.writeEndElement();
    }

    /**
     * Type names as written in the type attribute; `ValueType` wraps them as `List<...>` for
     * collections and arrays.
     */
    private static enum ScalarType {
        String,
        Version,
        Long,
        Double
    }

    private static class ValueType {

        public final ScalarType type; // the specific scalar type
        public final boolean list; // whether a list (or a scalar if false)

        private ValueType(ScalarType type, boolean list) {
            this.type = type;
            this.list = list;
        }

        public String toString() {
            return list ? "List<" + type.name() + ">" : type.name();
        }

        public String convertToString( Object value ) {
            if( ! list ) {
                return value.toString();
            } else {
                // Arrays are wrapped as lists and collections are used directly, so both join the
                // same way.
                Collection<?> coll = (value instanceof Object[]) ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                StringBuilder sb = new StringBuilder();
                int count = 0;
                Iterator<?> i = coll.iterator();
                while( i.hasNext() ) {
                    Object obj = i.next();
                    // A comma goes before every element except the first, so `[1,2,3]` becomes
                    // `"1,2,3"` and a single element gets no comma.
                    if( count++ > 0 ) {
                        sb.append(',');
                    }
                    sb.append(obj);
                }
                return sb.toString();
            }
        }

        private static ValueType scalar(ScalarType type) {
            return new ValueType(type, false);
        }
        private static ValueType list(ScalarType type) {
            return new ValueType(type, true);
        }

        /**
         * Throws on null, empty collections or arrays, and unsupported classes;
         * `writeAttributeElement` catches these and skips the attribute.
         */
        public static ValueType typeFor(Object value) throws IllegalArgumentException {

            if (value == null) {
                throw new NullPointerException("Null values not supported.");
            }

            // The order of the checks is important here since the scalar data types are not mutually exclusive
            // e.g. we first check for String since a string is always a String, but is not a Boolean or an Number
            // (unlike e.g. 42 which is an Integer and a Number, but not a String nor a Boolean, or true which is a Boolean but not a String nor a Number)
        
            final ValueType result;

            if( value instanceof String ) {
                result = scalar(ScalarType.String);
            } else if (value instanceof org.osgi.framework.Version) {
                result = scalar(ScalarType.Version);
            } else if( (value instanceof Double) || (value instanceof Float) ) {
                result = scalar( ScalarType.Double );
            } else if( value instanceof Number ) {
                result = scalar( ScalarType.Long ); // Integer, Long, BigInteger
            } else if( value instanceof Boolean ) {
                result = scalar( ScalarType.String );
            } else if( value instanceof Collection ) {
                Collection<?> coll = (Collection<?>) value;
                if( coll.isEmpty() ) {
                    throw new IllegalArgumentException("Cannot determine scalar type of empty collection.");
                }
                // Only the first element is examined, so the list's element type reflects that
                // element alone.
                ValueType elemType = typeFor( coll.iterator().next() );
                result = list( elemType.type );
            } else if( value.getClass().isArray() ) {
                Object[] array = (Object[]) value;
                if( array.length == 0 ) {
                    throw new IllegalArgumentException("Cannot determine scalar type of empty array.");
                }
                ValueType elemType = typeFor( array[0] );
                result = list( elemType.type );
            } else {
                // unknown / not supported.
                throw new IllegalArgumentException("Unsupported type: " + value.getClass().getName() + " with value of: " + value);
            }

            return result;
        }
    }
}
