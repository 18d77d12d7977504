/*
 * Asks the web service for a video's details and reports its title, release date, type and air
 * date. execute reads the vendor id and the output format up front, runs the call through the
 * retrying invoker and stops on a SOAP error or a null reply. It then reads the four fields under
 * keys named by system properties and logs them. In XML mode it also prints a video_info tag to
 * Application.XMLStream, or an Error log tag on failure. getOptions requires a vendor id option.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;
import com.apple.transporter.operation.option.VendorIdOption;

import java.util.Map;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class LookupVideo
  extends Operation
{
  public static final String MODE_VALUE = "lookupVideo";

  public LookupVideo(WebService service)
  {
    super(service);
  }

  public boolean requiresAuthentication()
  {
    return true;
  }

  public boolean execute()
  {
    Logger.info("Performing lookupVideo request ...");
    // Read before the try so the catch can name it. The service call itself takes only the
    // hide-password flag.
    String vendorId = VendorIdOption.vendorIdentifier();
    boolean generateXML = XMLUtil.shouldGenerateXML();
    try
    {
      Logger.info("Looking up a video with vendor id " + vendorId + " ...");
      Map returnValue = (Map)WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>()
	    {
		  public void setNetworkIsReachable(boolean isReachable)
		    {
		    }
		  public Map<String, Object> invoke()
		    {
		      return LookupVideo.this.service.lookupVideoOperation(Application.shouldHidePassword());
		    }
	    });
      // On a SOAP error only the SOAP messages are shown; unlike the null and exception paths, no
      // XML log tag is written.
      if (WebServiceUtil.doesContainSOAPError(returnValue))
	{
	  Logger.logUnnecessaryError("An error occurred while looking up the video info.");
	  WebServiceUtil.displaySOAPErrorMessages(returnValue);
	  return false;
	}
      if (returnValue == null)
	{
	  String errorMessage = "Unable to retrieve video info.";
	  if (generateXML)
	    {
	      XMLUtil.XMLTag tag = XMLUtil.generateLogTag(1, Logger.LogLevel.Error, errorMessage);
	      Application.XMLStream.print(tag.marshall());
	    }
	  Logger.error(errorMessage);
	  return false;
	}
      // The reply keys come from the VideoTitleKey, VideoReleaseDateKey, VideoTypeKey and
      // VideoAirDateKey system properties. A missing entry becomes an empty string, so both the
      // log and the XML show blanks rather than "null".
      String videoTitle = (String)returnValue.get(System.getProperty("VideoTitleKey"));
      String videoReleaseDate = (String)returnValue.get(System.getProperty("VideoReleaseDateKey"));
      String videoType = (String)returnValue.get(System.getProperty("VideoTypeKey"));
      String videoAirDate = (String)returnValue.get(System.getProperty("VideoAirDateKey"));
      if (videoTitle == null) {
		videoTitle = "";
	}
      if (videoReleaseDate == null) {
		videoReleaseDate = "";
	}
      if (videoType == null) {
		videoType = "";
	}
      if (videoAirDate == null) {
		videoAirDate = "";
	}
      // These lines go to the logger in both modes; XML mode adds the tag output below.
      Logger.essential("Video Info");
      Logger.essential("Title:\t" + videoTitle);
      Logger.essential("Release Date:\t" + videoReleaseDate);
      Logger.essential("Type:\t" + videoType);
      Logger.essential("Air Date:\t" + videoAirDate);
      if (generateXML)
      {
	XMLUtil.XMLTag videoInfo = new XMLUtil.XMLTag("video_info", 1);
	XMLUtil.XMLTag childTag = null;
	childTag = videoInfo.addChildTag("title");
	childTag.setText(videoTitle);
	childTag = videoInfo.addChildTag("release_date");
	childTag.setText(videoReleaseDate);
	childTag = videoInfo.addChildTag("type");
	childTag.setText(videoType);
	childTag = videoInfo.addChildTag("air_date");
	childTag.setText(videoAirDate);
	Application.XMLStream.print(videoInfo.marshall());
      }
    }
    catch (Throwable t)
    {
      Logger.error("Error occurred while looking up a video with vendor id " + vendorId + ".", t);
      if (generateXML)
      {
	String errorMessage = "Error occurred while looking up a video with vendor id " + vendorId + ".";
	XMLUtil.XMLTag tag = XMLUtil.generateLogTag(1, Logger.LogLevel.Error, errorMessage);
	Application.XMLStream.print(tag.marshall());
      }
      return false;
    }
    return true;
  }

  public Options getOptions(boolean includeHidden, String modeValue)
  {
    Options options = new Options();
    OptionHelper.addAuthenticationOptions(options, true, includeHidden);
    // In a required group, the vendor id must be given through one of the group's options, and
    // commons-cli accepts at most one of them at a time.
    OptionGroup vendorIdGroup = new OptionGroup();
    vendorIdGroup.setRequired(true);
    VendorIdOption vendorIdOption = new VendorIdOption(VendorIdOption.Variant.Generic);
    vendorIdGroup.addOption(vendorIdOption);
    if (includeHidden)
    {
      // The hidden variant joins the same group, so it is an alternative way to pass the vendor
      // id, not an extra option.
      vendorIdOption = new VendorIdOption(VendorIdOption.Variant.VendorIdentifier);
      vendorIdOption.setHidden(true);
      vendorIdGroup.addOption(vendorIdOption);
      options.addOption(new OutputFormatOption());
    }
    options.addOptionGroup(vendorIdGroup);
    return options;
  }
}
