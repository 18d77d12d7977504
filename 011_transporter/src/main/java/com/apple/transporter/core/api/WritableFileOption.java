/*
 * Interface for a command-line option that names an output file. Its default requireWritable
 * checks the path by probing: an existing path must already be writable, and a missing one is
 * created and then removed.
 */
package com.apple.transporter.core.api;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

public interface WritableFileOption {
   public String getOpt();

   public Optional<Path> getPath();

   default void requireWritable() throws IOException { 
      Optional<Path> optPath=getPath();
      if(!optPath.isPresent()) throw new IOException("getPath() did not provide a value");
      Path path=optPath.get();
      if(Files.isWritable(path)) return;

      // Computed before anything is created, so the cleanup step knows whether it made the parent
      // directory.
      boolean createParent=null != path.getParent() && !Files.isDirectory(path.getParent());

      if(!Files.exists(path)) {
         if(createParent) Files.createDirectories(path.getParent());
         try {
            OutputStream os=Files.newOutputStream(path, StandardOpenOption.CREATE);
            if(os != null) os.close();
         } catch(IOException iox) {
            throw new IOException("The file supplied for option -" + getOpt() + " is not writable. ["
                                                             + path.toString() + "]");
         } finally {
            // Runs on both success and failure, so the probe leaves no file behind; errors
            // deleting the parent, such as a non-empty directory, are ignored.
            Files.deleteIfExists(path);
            if(createParent) { try { Files.delete(path.getParent()); } catch(IOException iox) {} }
         }
      } else {
         throw new IOException("The file supplied for option -" + getOpt() + " is not writable. ["
                               + path.toString() + "]");
      }
   }
}
