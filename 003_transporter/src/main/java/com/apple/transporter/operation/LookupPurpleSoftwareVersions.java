/*
 * Fetches a dictionary of application entries and validation settings from the web service and
 * prints it to Application.XMLStream, either as tab-separated text or as XML. execute runs the
 * service call through the retrying invoker and stops on a null or SOAP-error reply. Otherwise it
 * hands the map to displayReturnValue, which reads each entry by its literal key, turns the flag
 * strings into booleans and the arrays into lists, and passes everything to one of two formatters
 * chosen by XMLUtil.shouldGenerateXML. Both formatters take the same parameters and differ only in
 * layout.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.DSTokenOption;
import com.apple.transporter.operation.option.Hsa2HeadersOption;
import com.apple.transporter.operation.option.OutputFormatOption;
import com.apple.transporter.operation.option.PasswordOption;
import com.apple.transporter.operation.option.UsernameOption;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Options;

public class LookupPurpleSoftwareVersions
  extends Operation
{
  public static final String MODE_VALUE = "lookupPurpleSoftwareVersions";
  private static final String ARGUMENT_DICT__APPLICATIONS_KEY = "Applications";
  private static final String ARGUMENT_DICT__ATTRIBUTES_KEY = "Attributes";
  private static final String ARGUMENT_DICT__DISPLAY_KEYS_KEY = "DisplayKeys";
  private static final String ARGUMENT_DICT__METADATA_TEMPLATE_KEY = "MetadataTemplate";
  private static final String ARGUMENT_DICT__TRANSPORT_OVERRIDE_KEY = "TransportOverride";
  private static final String ARGUMENT_DICT__VERIFY_ZIP_ITEGRITY_KEY = "VerifyZipIntegrity";
  private static final String ARGUMENT_DICT__PERFORM_ICON_VERIFICATION_KEY = "PerformIconVerification";
  private static final String ARGUMENT_DICT__REQUIRE_PAYLOAD_DIRECTORY_KEY = "RequirePayloadDirectory";
  private static final String ARGUMENT_DICT__PERFORM_CODESIGN_VERIFICATION_KEY = "PerformCodesignVerification";
  private static final String ARGUMENT_DICT__PERFORM_SERVER_SIDE_VERIFICATION_KEY = "PerformServerVerification";
  private static final String ARGUMENT_DICT__PERFORM_ICON_SIZE_VERIFICATION_KEY = "PerformIconSizeVerification";
  private static final String ARGUMENT_DICT__PERFORM_BUNDLE_RESOURCE_VERIFICATION_KEY = "PerformBundleResourceVerification";
  private static final String ARGUMENT_DICT__PERFORM_ZIP_FILENAME_VERIFICATION_KEY = "PerformZipFilenameVerification";
  private static final String ARGUMENT_DICT__DISALLOWED_PATHS_KEY = "DisallowedPaths";
  private static final String ARGUMENT_DICT__VALID_ICON_SIZES_KEY = "ValidIconSizes";

  public LookupPurpleSoftwareVersions(WebService service)
  {
    super(service);
  }

  public boolean requiresAuthentication()
  {
    return true;
  }

  public boolean execute()
  {
    Logger.info("Performing lookup purple software versions request ...");
    try
    {
      // The result is cast without a check, so a reply of another type throws ClassCastException
      // here and ends up in the catch below.
      Map returnValue = (Map)WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>()
	    {
		  // Reachability changes are ignored; only invoke does work.
		  public void setNetworkIsReachable(boolean isReachable)
		    {
		    }
		  public Map<String, Object> invoke()
		    {
		      return LookupPurpleSoftwareVersions.this.service.lookupPurpleSoftwareVersions(Application.shouldHidePassword());
		    }
	    });
      // The null case is handled first, so the SOAP check below only ever sees a map.
      if (returnValue == null)
	{
	  Logger.logUnnecessaryError("Unable to retrieve purple software versions.");
	  return false;
	}
      if (WebServiceUtil.doesContainSOAPError(returnValue))
	{
	  Logger.logUnnecessaryError("An error occurred while retrieving the purple software versions.");
	  WebServiceUtil.displaySOAPErrorMessages(returnValue);
	  return false;
	}
      // Cast failures inside displayReturnValue reach the catch and make execute return false. Its
      // early returns for missing entries log an error and print nothing, but execute still
      // returns true.
      displayReturnValue(returnValue, Application.XMLStream);
    }
    catch (Throwable t)
    {
      // Catching Throwable turns any failure, including runtime cast errors while displaying, into
      // a logged error and a false result.
      Logger.error("Error occurred while retrieving the purple software versions.", t);
      return false;
    }
    return true;
  }

  private List<String> convertToStringCollection(Object[] rawKeys)
  {
    if (rawKeys == null) {
		return null;
	}
    ArrayList results = new ArrayList();
    for (Object key : rawKeys) {
		results.add((String)key);
	}
    return results;
  }

  /**
   * This copy has no null check, so callers must pass a non-null array; displayReturnValue returns
   * before this call when Attributes is missing.
   */
  private List<Map<String, Object>> convertToApplicationAttributes(Object[] rawKeys)
  {
    ArrayList results = new ArrayList();
    for (Object key : rawKeys) {
		results.add((Map)key);
	}
    return results;
  }

  /**
   * Reads a server flag string. Case-insensitive "true", "on" or "yes" give true; null, empty or
   * any other text gives false. For example "YES" gives true, while "1" and "false" give false.
   */
  private boolean booleanValueForStringParameter(String parameter)
  {
    if ((parameter == null) || (parameter.length() == 0)) {
		return false;
	}
    if ((!parameter.equalsIgnoreCase("true")) && (!parameter.equalsIgnoreCase("on")) && (!parameter.equalsIgnoreCase("yes"))) {
		return false;
	}
    return true;
  }

  /**
   * Each entry is looked up by key and cast to its expected type, and a missing key yields null.
   * Applications, Attributes and DisplayKeys are required; the other entries are optional and
   * default to false or null.
   */
  private void displayReturnValue(Map<String, ? extends Object> returnValue, PrintStream printStream)
  {
    Map applications = (Map)returnValue.get("Applications");
    Object[] rawAttributes = (Object[])returnValue.get("Attributes");
    Object[] rawKeys = (Object[])returnValue.get("DisplayKeys");
    String metadataTemplate = (String)returnValue.get("MetadataTemplate");
    String transportOverride = (String)returnValue.get("TransportOverride");
    String verifyZipIntegrityKey = (String)returnValue.get("VerifyZipIntegrity");
    String performIconVerificationKey = (String)returnValue.get("PerformIconVerification");
    String requirePayloadDirectoryKey = (String)returnValue.get("RequirePayloadDirectory");
    // The codesign entry stays a String rather than a boolean: its text is printed as the codesign
    // expression, and its mere presence opens the validation section.
    String performCodesignCheck = (String)returnValue.get("PerformCodesignVerification");
    String performServerSideVerificationKey = (String)returnValue.get("PerformServerVerification");
    String performIconSizeVerificationKey = (String)returnValue.get("PerformIconSizeVerification");
    String performBundleResourceVerificationKey = (String)returnValue.get("PerformBundleResourceVerification");
    String performZipFilenameVerificationKey = (String)returnValue.get("PerformZipFilenameVerification");
    Object[] rawDisallowedPaths = (Object[])returnValue.get("DisallowedPaths");
    Object[] rawValidIconSizes = (Object[])returnValue.get("ValidIconSizes");
    boolean verifyZipIntegrity = booleanValueForStringParameter(verifyZipIntegrityKey);
    boolean requirePayloadDirectory = booleanValueForStringParameter(requirePayloadDirectoryKey);
    boolean performIconVerification = booleanValueForStringParameter(performIconVerificationKey);
    boolean performServerSideVerification = booleanValueForStringParameter(performServerSideVerificationKey);
    boolean performIconSizeVerification = booleanValueForStringParameter(performIconSizeVerificationKey);
    boolean performBundleResourceVerification = booleanValueForStringParameter(performBundleResourceVerificationKey);
    boolean performZipFilenameVerification = booleanValueForStringParameter(performZipFilenameVerificationKey);
    // The three required entries are checked only after all the lookups and conversions; a missing
    // one logs an error and prints no output at all.
    if (applications == null)
	{
	  Logger.error("No applications returned");
	  return;
	}
    if (rawAttributes == null)
	{
	  Logger.error("No application attributes returned");
	  return;
	}
    if (rawKeys == null)
	{
	  Logger.error("No display keys returned");
	  return;
	}
    List displayKeys = convertToStringCollection(rawKeys);
    List applicationAttributes = convertToApplicationAttributes(rawAttributes);
    // Optional arrays stay null when absent, so the formatters can tell an absent list from an
    // empty one.
    List disallowedPaths = convertToStringCollection(rawDisallowedPaths);
    List validIconSizes = convertToStringCollection(rawValidIconSizes);
    if (XMLUtil.shouldGenerateXML()) {
		generateXML(applications, applicationAttributes, displayKeys, metadataTemplate, transportOverride, performCodesignCheck, verifyZipIntegrity, requirePayloadDirectory, performIconVerification, performServerSideVerification, performIconSizeVerification, performBundleResourceVerification, performZipFilenameVerification, disallowedPaths, validIconSizes, printStream);
	}
	else {
		generateRegularOutput(applications, applicationAttributes, displayKeys, metadataTemplate, transportOverride, performCodesignCheck, verifyZipIntegrity, requirePayloadDirectory, performIconVerification, performServerSideVerification, performIconSizeVerification, performBundleResourceVerification, performZipFilenameVerification, disallowedPaths, validIconSizes, printStream);
	}
  }

  /**
   * Prints sections in a fixed order: applications, optional metadata template, one
   * Attribute/Value table per attribute map, display keys, optional transport override, then
   * client-side validation. Keys and values are joined by two tabs.
   */
  private void generateRegularOutput(Map<String, String> applications, List<Map<String, Object>> applicationAttributes, List<String> displayKeys, String metadataTemplate, String transportOverride, String performCodesignCheck, boolean verifyZipIntegrity, boolean requirePayloadDirectory, boolean performIconVerification, boolean performServerSideVerification, boolean performIconSizeVerification, boolean performBundleResourceVerification, boolean performZipFilenameVerification, List<String> disallowedPaths, List<String> validIconSizes, PrintStream printStream)
  {
    printStream.println("Application\t\tAppleID");
    printStream.println("-----------\t\t-------");
    // The keys are copied and sorted, so the listing is alphabetical whatever the map's iteration
    // order.
    ArrayList<String> sortedKeys = new ArrayList<>(applications.keySet());
    Collections.sort(sortedKeys);
    for (String key : sortedKeys)
      {
	String value = (String)applications.get(key);
	printStream.println(key + "\t\t" + value);
      }
    // An empty template is skipped here, while an empty transport override below still prints its
    // heading.
    if ((metadataTemplate != null) && (metadataTemplate.length() > 0))
    {
      printStream.println("Metadata Template");
      printStream.println("-----------------");
      printStream.println(metadataTemplate);
      printStream.println();
    }
    // Each attributes map prints its own header, so three maps give three tables and an empty list
    // gives none. A null value prints as "null" through string concatenation.
    for (Map<String, Object> attributes : applicationAttributes)
      {
	printStream.println("Attribute\t\tValue");
	printStream.println("---------\t\t-----");
	ArrayList<String> keys = new ArrayList<>(attributes.keySet());
	Collections.sort(keys);
	for (Iterator<String> keyIterator = keys.iterator(); keyIterator.hasNext();)
	  {
	    String key = keyIterator.next();
	    Object value = attributes.get(key);
	    printStream.println(key + "\t\t" + value);
	  }
      }
    printStream.println();
    printStream.println("Display Keys");
    printStream.println("------------");
    // Display keys keep the server's order; they are not sorted.
    for (Iterator<String> keyIterator = displayKeys.iterator(); keyIterator.hasNext();)
    {
      String key = keyIterator.next();
      printStream.println(key);
    }
    if (transportOverride != null)
    {
      printStream.println();
      printStream.println("Transport Override");
      printStream.println("------------------");
      printStream.println(transportOverride);
    }
    // Only the codesign expression and three flags open this section; the other four flags and
    // both lists print only alongside them. For example, PerformServerVerification "yes" alone
    // prints nothing, but adding VerifyZipIntegrity "on" prints all ten lines, with server side
    // verification shown as true.
    if ((performCodesignCheck != null) || (verifyZipIntegrity) || (requirePayloadDirectory) || (performIconVerification))
    {
      printStream.println();
      printStream.println("Client Side Validation");
      printStream.println("----------------------");
      // Inside the section every flag prints as true or false; the XML form instead leaves false
      // flags out.
      printStream.println("CodesignExpression = " + (performCodesignCheck == null ? "undefined" : performCodesignCheck));
      printStream.println("PerformIconVerification = " + (performIconVerification == false ? false : true));
      printStream.println("RequirePayloadDirectory = " + (requirePayloadDirectory == false ? false : true));
      printStream.println("VerifyZipIntegriy = " + (verifyZipIntegrity == false ? false : true));
      printStream.println("PerformServerSideVerification = " + (performServerSideVerification == false ? false : true));
      printStream.println("PerformIconSizeVerification = " + (performIconSizeVerification == false ? false : true));
      printStream.println("PerformBundleResourceVerification = " + (performBundleResourceVerification == false ? false : true));
      printStream.println("PerformZipFilenameVerification = " + (performZipFilenameVerification == false ? false : true));
      printStream.println("DisallowedPaths = " + (disallowedPaths == null ? "<none>" : disallowedPaths.toString()));
      printStream.println("ValidIconSizes = " + (validIconSizes == null ? "<none>" : validIconSizes.toString()));
    }
  }

  /**
   * Builds a purple_software_versions tree with the same content and conditions as the text
   * output, then prints the marshalled result in one call. No sorting is done here; the
   * application map is handed to addMap as is.
   */
  private void generateXML(Map<String, String> applications, List<Map<String, Object>> applicationAttributes, List<String> displayKeys, String metadataTemplate, String transportOverride, String performCodesignCheck, boolean verifyZipIntegrity, boolean requirePayloadDirectory, boolean performIconVerification, boolean performServerSideVerification, boolean performIconSizeVerification, boolean performBundleResourceVerification, boolean performZipFilenameVerification, List<String> disallowedPaths, List<String> validIconSizes, PrintStream printStream)
  {
    XMLUtil.XMLTag root = new XMLUtil.XMLTag("purple_software_versions", 1);
    XMLUtil.XMLTag applicationsTag = root.addChildTag("applications");
    applicationsTag.addMap(applications);
    if ((metadataTemplate != null) && (metadataTemplate.length() > 0))
    {
      XMLUtil.XMLTag metadataTemplateTag = root.addChildTag("metadata_template");
      // The template is set as CDATA, while the transport override below is set as plain text.
      metadataTemplateTag.setCDATA(metadataTemplate);
    }
    XMLUtil.XMLTag attributesTag = root.addChildTag("application_attributes");
    attributesTag.addList(applicationAttributes);
    XMLUtil.XMLTag displayKeysTag = root.addChildTag("display_keys");
    displayKeysTag.addList(displayKeys);
    if (transportOverride != null)
    {
      XMLUtil.XMLTag transportTag = root.addChildTag("transport");
      transportTag.setText(transportOverride);
    }
    // Uses the same trigger as the text output. A true flag becomes an empty child tag and a false
    // flag adds nothing, so readers must test for the tag's presence.
    if ((performCodesignCheck != null) || (verifyZipIntegrity) || (requirePayloadDirectory) || (performIconVerification))
    {
      XMLUtil.XMLTag validation = root.addChildTag("validation");
      if (performCodesignCheck != null) {
		validation.addChildTag("codesign_expression").setText(performCodesignCheck);
	}
      if (performIconVerification) {
		validation.addChildTag("icon_verification");
	}
      if (requirePayloadDirectory) {
		validation.addChildTag("payload_directory");
	}
      if (verifyZipIntegrity) {
		validation.addChildTag("zip_integrity");
	}
      if (performServerSideVerification) {
		validation.addChildTag("server_side_verification");
	}
      if (performIconSizeVerification) {
		validation.addChildTag("icon_size_verification");
	}
      if (performBundleResourceVerification) {
		validation.addChildTag("bundle_resource_verification");
	}
      if (performZipFilenameVerification) {
		validation.addChildTag("zip_filename_verification");
	}
      // A null list adds no tag, but an empty list still adds an empty tag.
      if (disallowedPaths != null) {
		validation.addChildTag("disallowed_paths").addList(disallowedPaths);
	}
      if (validIconSizes != null) {
		validation.addChildTag("valid_icon_sizes").addList(validIconSizes);
	}
    }
    printStream.print(root.marshall());
  }

  /**
   * Username and password are always offered. Output format, DS token and HSA2 header options are
   * added only when hidden options are included, and the mode value does not change the set.
   */
  public Options getOptions(boolean includeHidden, String modeValue)
  {
    Options options = new Options();
    options.addOption(new UsernameOption());
    options.addOption(new PasswordOption());
    if (includeHidden)
    {
      options.addOption(new OutputFormatOption());
      options.addOption(new DSTokenOption());
      options.addOption(new Hsa2HeadersOption());
    }
    return options;
  }
}
