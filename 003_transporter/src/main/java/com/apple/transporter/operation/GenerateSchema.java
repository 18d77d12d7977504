/*
 * Fetches a schema from the web service, decodes it, and writes it either to a file in the
 * destination directory or to the console. execute calls the service with retries and checks the
 * response for a SOAP error. It then reads the encoded schema from the response under the key
 * named by the schemaKey system property. The destination, schema and schemaType system properties
 * decide whether a file is written and what it is called. preExecuteHook sets up error collection,
 * and execute shows the collected summary on failure.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.SchemaOption;
import com.apple.transporter.operation.option.SchemaTypeOption;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.cli.Options;

public class GenerateSchema extends Operation {
    public static final String MODE_VALUE = "generateSchema";

    public GenerateSchema(WebService service) {
        super(service);
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    @Override
    public void preExecuteHook() {
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    @Override
    public boolean execute() {
        // get the schema from web service
        Map results = (Map) WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
            public void setNetworkIsReachable(boolean isReachable){}

            @Override
            public Map invoke() {
                return service.generateSchema();
            }
        });

        // Becomes false for a null response, a SOAP error, or an IOException during extraction. A
        // response without the schema key leaves it true with nothing written.
        boolean success = true;
        if (results != null) {
            if (WebServiceUtil.doesContainSOAPError(results)) {
                WebServiceUtil.displaySOAPErrorMessages(results);
                success = false;
            } else {
                try {
                    // Extract the base64 string
                    String base64Schema = (String) results.get(System.getProperty("schemaKey"));
                    if (base64Schema != null) {
                        // Decode and extract the gzip and get the string
                        String schema = StreamUtil.base64GzipToString(base64Schema);

                        //Save the output to a file or print to console if no path and name was specified
                        boolean writtenToFile = false;
                        String destinationProperty = System.getProperty("destination");
                        // If the destination cannot be resolved, or the file cannot be opened or
                        // written, the error is logged and the schema goes to the console instead,
                        // so the mode still counts as successful.
                        if (destinationProperty != null) {
                            String destPath = null;
                            try {
                                destPath = TransportUtil.destinationPathFromProperty();
                            } catch (Exception e) {
                                Logger.error("Could not determine destination path: " + destinationProperty);
                            }
                            if (destPath != null) {
                                File path = new File(destPath);
                                File outFile = null;
                                // Static schemas are named from the schema value plus its static
                                // extension. Others become schema-schemaType.rng; for example,
                                // schema film with type strict gives film-strict.rng.
                                if (SchemaOption.isStaticSchema()) {
                                    outFile = new File(path, SchemaOption.getSchemaValue() + SchemaOption.getStaticSchemaExtension());
                                } else {
                                    outFile = new File(path, System.getProperty("schema") + "-" + System.getProperty("schemaType") + ".rng");
                                }

                                try (FileWriter out = new FileWriter(outFile)) {
                                    Logger.info("Writing schema to file: " + outFile.getAbsolutePath());
                                    out.write(schema);
                                    writtenToFile = true;
                                } catch (IOException e) {
                                    // Could not write to file, output to console instead
                                    Logger.error("Could not write to destination path: " + outFile.getAbsolutePath());
                                }
                            }
                        }

                        if (!writtenToFile) {
                            XMLUtil.writeXML(schema);
                        }
                    }
                } catch (IOException e) {
                    // Reached when decoding or the console write throws an IOException, because
                    // file write errors are handled in the inner catch.
                    Logger.error("Failure extracting schema", e);
                    success = false;
                }
            }
        } else {
            success = false;
        }

        if (!success) {
            Application.showNonPackageBasedErrorSummary();
        }
        return success;
    }

    @Override
    public Options getOptions(boolean includeHidden, String modeValue) {
        Options options = new Options();
        OptionHelper.addAuthenticationOptions(options, false, includeHidden);

        options.addOption(new SchemaOption());

        options.addOption(new SchemaTypeOption());

        DestinationOption destinationOption = new DestinationOption(DestinationOption.Variant.Generic);
        // The destination is optional because without it the schema is printed to the console.
        destinationOption.setRequired(false);
        options.addOption(destinationOption);

        return options;
    }

}
