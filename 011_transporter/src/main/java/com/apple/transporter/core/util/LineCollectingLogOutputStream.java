package com.apple.transporter.core.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An OutputStream that collects the log output and converts it into a List of lines.
 */
public class LineCollectingLogOutputStream extends ByteArrayOutputStream {
    
    /**
     * Gets a List of String lines containing the log output collected so far.
     * 
     * @return a List of String lines
     */
    public List<String> getLines() {
        List<String>    results = new ArrayList<>();
        byte []         bytes = super.toByteArray();
        
        if(bytes.length > 0) {
            String      s = new String(bytes, StandardCharsets.UTF_8);
            
            //TODO: deal with \r / \r\n logic
            for(String line:s.split("\n")) {
                results.add(line);
            }
        }
        
        return results;
    }
}
