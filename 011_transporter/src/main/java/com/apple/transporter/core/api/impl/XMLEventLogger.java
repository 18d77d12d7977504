package com.apple.transporter.core.api.impl;

import com.apple.transporter.core.api.EventLogger;
import com.apple.transporter.core.util.SysProps;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLEventLogger implements EventLogger {

   /**
    * Separate from DefaultEventLoggerSupplier, which keeps its own cached logger.
    */
   private static Optional<XMLEventLogger> SHARED_INSTANCE = Optional.empty();

   /**
    * The default XML namespace to use for all event logger xml documents.
    */
   private static final String XML_NAMESPACE = "http://content-delivery.itunes.apple.com/transporter/events";
   protected final XmlMapper mapper;
   private final Path outputFile;
   private final boolean allowOverwrite;
   private OutputStream outputStream;
   private XMLStreamWriter xmlStreamWriter;
   private boolean isClosed = false;

   /**
    * Create a new instance of XmlEventLogger.
    *
    * @param outputFile     The {@link Path} to the output file.
    *
    * @param allowOverwrite If set to false and the {@code outputFile} exists,
    *                       an exception will get thrown.
    */
   public XMLEventLogger(final Path outputFile, final boolean allowOverwrite) {
      if (Files.isDirectory(outputFile)) {
         throw new IllegalArgumentException("outputFile cannot be a directory.");
      }

      this.outputFile = outputFile;
      this.allowOverwrite = allowOverwrite;

      WstxInputFactory xmlInputFactory = new WstxInputFactory();
      WstxOutputFactory xmlOutputFactory = new WstxOutputFactory();
      mapper = new XmlMapper(xmlInputFactory, xmlOutputFactory);
      mapper.registerModule(new Jdk8Module());
      mapper.registerModule(new JavaTimeModule());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Optional<Path> getOutputFile() {
      return Optional.of(outputFile);
   }

   /**
    * Open and initialize the event logger.
    *
    * @throws IllegalStateException when it has already been started or closed.
    * @throws IOException           if an I/O error occurs
    */
   @Override
   public synchronized void start() throws IllegalStateException, IOException {
      if (null != xmlStreamWriter) {
         if (isClosed) {
            throw new IllegalStateException("XMLEventLogger was closed");
         }

         throw new IllegalStateException("XMLEventLogger has already been started");
      }

      // With overwrite disallowed, an existing file is refused rather than truncated.
      if (Files.exists(outputFile) && !allowOverwrite) {
         throw new FileAlreadyExistsException(outputFile.toString());
      }

      if (null != outputFile.getParent() && !Files.isDirectory(outputFile.getParent())) {
         Files.createDirectories(outputFile.getParent());
      }

      outputStream = Files.newOutputStream(outputFile,
                                           StandardOpenOption.CREATE,
                                           StandardOpenOption.TRUNCATE_EXISTING,
                                           StandardOpenOption.WRITE
      );

      try {
         WstxOutputFactory xmlOutputFactory = new WstxOutputFactory();
         xmlOutputFactory.configureForSpeed();
         // Namespace repairing makes the writer declare the namespace on the root element itself.
         xmlOutputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", true);
         xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(outputStream, StandardCharsets.UTF_8.name());
         xmlStreamWriter.setDefaultNamespace(XML_NAMESPACE);
         xmlStreamWriter.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
         xmlStreamWriter.writeCharacters("\n");
         xmlStreamWriter.writeStartElement(XML_NAMESPACE, "events");
         xmlStreamWriter.writeCharacters("\n");
      } catch (final XMLStreamException e) {
         throw new IOException(e);
      }

      // Modules are registered when the logger starts, so ones on the classpath are picked up even
      // if added after construction.
      mapper.findAndRegisterModules();
      // Dates are written in UTC with a colon in the offset, e.g. +00:00 instead of +0000.
      mapper.setDateFormat(new StdDateFormat().withTimeZone(TimeZone.getTimeZone("UTC"))
                              .withColonInTimeZone(true));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void write(Event event) throws IllegalStateException, IOException {
      // A writer that is still null means start() has not succeeded; after close the writer stays
      // set, so the isClosed check below is needed.
      if (null == xmlStreamWriter) {
         throw new IllegalStateException("XMLEventLogger has not been started");
      }

      if (isClosed) {
         throw new IllegalStateException("XMLEventLogger was closed");
      }

      // Each event becomes one element, followed by a newline and a flush, so the file holds every
      // event written even if the process dies.
      mapper.writeValue(xmlStreamWriter, event);

      try {
         xmlStreamWriter.writeCharacters("\n");
         xmlStreamWriter.flush();
      } catch (final XMLStreamException e) {
         throw new IOException(e);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void close() throws IOException {
      // Closing never-started loggers is allowed; only the stream, if any, is closed.
      try {
         if (null != xmlStreamWriter) {
            xmlStreamWriter.writeEndElement();
            xmlStreamWriter.writeCharacters("\n");
            xmlStreamWriter.writeEndDocument();
            xmlStreamWriter.flush();
            xmlStreamWriter.close();
         }
      } catch (final XMLStreamException e) {
         throw new IOException(e);
      } finally {
         if (null != outputStream) {
            outputStream.close();
         }

         //  An attempt to start the instance again will throw.
         isClosed = true;
      }
   }

   /**
    * Get the one and only instance of an EventLogger.
    *
    * @return The instance of an EventLogger to use.
    * @throws IOException if the logger could not be instantiated.
    */
   public static synchronized EventLogger sharedInstance() throws IOException {
      if (!SHARED_INSTANCE.isPresent()) {
         Optional<String> eventFile = SysProps.getString(EventLogger.EVENT_LOGGER_FILE_KEY);

         if (eventFile.isPresent()) {
            SHARED_INSTANCE = Optional.of(new XMLEventLogger(Paths.get(eventFile.get()), true));
         } else {
            // With no configured file, events go to a new temp file; it exists already, so
            // overwrite must be allowed.
            Path outputPath = Files.createTempFile("XMLEventLogger", ".xml");
            SHARED_INSTANCE = Optional.of(new XMLEventLogger(outputPath, true));
         }
      }

      return SHARED_INSTANCE.get();
   }

   /**
    * Forget the one and only instance of an EventLogger, so that the next call to
    * {@code sharedInstance()} creates a new one.
    */
   static synchronized void forgetSharedInstance() {
      // Only the reference is dropped; the caller is responsible for closing the old logger.
      if (SHARED_INSTANCE.isPresent()) {
         SHARED_INSTANCE = Optional.empty();
      }
   }
}
