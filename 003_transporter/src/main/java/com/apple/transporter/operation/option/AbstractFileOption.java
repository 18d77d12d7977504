/*
 * Base for options whose value is a file path. getPath reads the trimmed value back from system
 * properties as a Path. process runs the base processing, then rewrites a relative path given on
 * the command line into an absolute one in the same system property, so later readers see the
 * absolute form.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.SysProps;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public abstract class AbstractFileOption extends BaseOption {

    private static final long serialVersionUID = 3612761923392005791L;

    public AbstractFileOption(String opt, boolean hasArg, String description,
                              boolean hidden) throws IllegalArgumentException {
        super(opt, hasArg, description, hidden);
    }

    public Optional<Path> getPath() {
        // Empty when the property is not set; otherwise the right side of the pair is the trimmed
        // value.
        return SysProps.getTrimmed(propertyName, getOpt())
                .map(p -> p.right)
                .map(value -> Paths.get(value));
    }

    @Override
    public void process(CommandLine commandLine) {
        super.process(commandLine);

        if (commandLine.hasOption(getOpt())) {
            // The pair's left side is the property key to write back to, and its right side is the
            // trimmed value.
            Optional<Pair<String, String>> opt = SysProps.getTrimmed(propertyName, getOpt());
            if (opt.isPresent()) {
                String key = opt.get().left;
                String value = opt.get().right;
                Path path = Paths.get(value);
                // Absolute paths are left as they are. For a relative value the property changes
                // only if CoreFileUtil returns an absolute path. On IOException a warning is
                // logged and the relative value stays.
                if (!path.isAbsolute()) {
                    try {
                        String filePath = CoreFileUtil.absolutePathForPath(value);
                        Path absolutePath = Paths.get(filePath);
                        if (absolutePath.isAbsolute()) {
                            System.setProperty(key, absolutePath.toString());
                        }
                    }
                    catch (IOException iox) {
                        Logger.warn("could not properly set the filePath to an absolute path for the command line option " + getOpt());
                    }
                }
            }
        }
    }
}
