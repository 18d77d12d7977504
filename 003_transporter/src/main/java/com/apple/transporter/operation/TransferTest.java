package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.log.UploadProgressReporter;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.ErrorLogDestinationOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;
import com.apple.transporter.operation.option.SizeOption;
import com.apple.transporter.operation.option.ThrottleOption;
import com.apple.transporter.operation.option.TransportOption;

import java.util.List;

import org.apache.commons.cli.Options;

public class TransferTest extends Operation
{

    public static final String MODE_VALUE = "transferTest";

    public TransferTest(WebService webService)
    {
        super(webService);
    }

    @Override
    public boolean requiresAuthentication()
    {
        return true;
    }

    @Override
    public boolean execute()
    {
        // Throughput display, progress logging and package error collection are set up before the
        // transport check, so they are in place even if the mode is rejected.
        Application.setShouldDisplayThroughput(true);
        UploadProgressReporter.sharedInstance().setupToLogUploadProgress();
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForPackages();

        // Find out which transports are in use
        List<TransportType> transports = TransportUtil.getTransportTypes(service);

        // Only Talveno outside of Windows supports transfer test mode
        if (transports.contains(TransportType.Aspera))
        {
            // Aspera and HTTP are checked before the Windows Talveno case, so a list containing
            // both Aspera and Talveno reports the Aspera error.
            Logger.error("transferTest mode is not supported for Aspera transport.");
            return false;
        }
        else if (transports.contains(TransportType.HTTP))
        {
            Logger.error("transferTest mode is not supported for the HTTP transport.");
            return false;
        }
        else if (OperatingSystemUtil.isOSWindows() && transports.contains(TransportType.Talveno))
        {
            Logger.error("transferTest mode is not supported for Talveno under Windows.");
            return false;
        }

        // Don't retry/restart Talveno uploads for transfer tests
        System.setProperty("talvenoRetries", "0");
        // Setting these global properties to zero stops the Talveno transfer from being retried
        // or restarted during the test.
        System.setProperty("talvenoRestarts", "0");

        Upload operation = new Upload(this.service);
        // The transfer test itself is handed to an Upload operation that shares this operation's
        // web service.
        return operation.performTransferTestRequest();
    }

    @Override
    public Options getOptions(boolean showHidden, String modeValue)
    {
        Options options = new Options();

        OptionHelper.addAuthenticationOptions(options, false, showHidden);

        // TRANSPORT
        options.addOption(new TransportOption(TransportOption.Variant.Generic));

        // THROTTLE
        options.addOption(new ThrottleOption());

        // SIZE
        options.addOption(new SizeOption("  Note that 'transferTest' mode is only available for the Talveno transport."));

        options.addOption(new OutputFormatOption());
        options.addOption(new ErrorLogDestinationOption());

        // Hidden long options
        if (showHidden)
        {
            // relay takes an argument and is only listed when hidden options are shown.
            BaseOption relay = new BaseOption("relay", true);
            options.addOption(relay);
        }

        return options;
    }
}
