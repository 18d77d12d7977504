package com.apple.transporter.core.log;

import com.apple.transporter.params.api.ParamCheck;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Will consume output lines from a tool and write them to a logfile.
 */
public class LineCaptureProcessor implements Consumer<String> {
    BufferedWriter writer;
    PrintStream printStream;
    String prefix;
    
    /**
     * consumes lines from a tool execution process, writing them to <outputFile> and also sending those same lines, with an optional prefix, to another output
     * stream for live monitoring purposes.  An existing <outputFile> will be deleted.
     * @param outputFileAbsolutePath the absolute FQ path to the file which will have all the output written to it.
     * @param printStream the print stream to send all log output data to live.
     * @param prefix a prefix to apply to each line sent to <printStream>
     * @throws IOException if the outputFile cannot be created/written to.
     */
    public LineCaptureProcessor(@Nonnull Path outputFileAbsolutePath, @Nullable PrintStream printStream, @Nullable String prefix) throws IOException {
        ParamCheck.requireNonNull(outputFileAbsolutePath, "outputFileAbsolutePath");
        ParamCheck.requireTrue(outputFileAbsolutePath.isAbsolute(), "outputFileAbsolutePath must be an absolute path");
        try {
            Path parent = outputFileAbsolutePath.getParent();
            // Missing parent directories are created so that the file can be opened in a fresh
            // directory.
            if(Files.notExists(parent)) {
            	Files.createDirectories(outputFileAbsolutePath.getParent());
            }
            // The file is deleted first because CREATE_NEW fails if the file already exists.
            Files.deleteIfExists(outputFileAbsolutePath);
            // The writer is never closed in this class; the caller owns its lifetime.
            this.writer = Files.newBufferedWriter(outputFileAbsolutePath, StandardOpenOption.CREATE_NEW);
            this.printStream = printStream; 
            this.prefix = prefix;
        } catch(IOException iox) {
            // print no message here, leave that up to the invoking code
            throw iox;
        }
    }
    
    /**
     * Consumes lines, writing them to <outputPath>
     * @param outputPath the file where all the output is written
     * @throws IOException if the file cannot be created or written to.
     */
    public LineCaptureProcessor(@Nonnull Path outputPath) throws IOException {
    	// Writes to the file only, with no live echo and no prefix.
    	this(outputPath, null, null);
    }
    

    @Override
    public void accept(String s) {
        try {
            if(null != this.printStream) {
                if(null != this.prefix) {
                    // The prefix goes only to the live stream; the file gets the raw line.
                    this.printStream.println(this.prefix + s);
                } else {
                    this.printStream.println(s);
                }
            }        
            this.writer.write(s);
            // A plain \n is written rather than the platform line separator, so file contents are
            // the same on every OS.
            this.writer.write('\n');
            // Flushing after every line keeps the log current if the process dies, at the cost of
            // one flush per line.
            this.writer.flush();
        } catch(IOException iox) {
            // do nothing other than log
            Logger.error(iox.getMessage());
        }
     }   
}
