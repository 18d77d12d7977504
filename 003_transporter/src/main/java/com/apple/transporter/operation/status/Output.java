package com.apple.transporter.operation.status;

import com.apple.transporter.Application;
import com.apple.transporter.core.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class Output {
    private List<Object>			keysForDisplayOrder;
    private Map<String, String>		fieldTitles;

    private String					vendorID;
    private Number					appleID;
    private String					iTCStatus;

    /**
     * Set information about how the fields should be displayed.  Can be called multiple times as the display information is updated
     * and needs to be updated in the output data
     */
    public void setFieldInfo(final List<Object> keysForDisplayOrder, final Map<String, String> fieldTitles) {
        this.keysForDisplayOrder = keysForDisplayOrder;
        this.fieldTitles = fieldTitles;
    }

    /*
    Process a Map of status info from the server.
    It has a "field title" header, followed by a line for each key-value pair in the dictionary.

     Each value can either be a NSDictionary or an NSString.
     For a NSString, the key will be used unless a title for the key.
     For a NSDictionary, the key-value will displayed as though the key-value was at this level of the given map/status,
     if the key has an array of keys for the ordering of the subdictionary.
     The ordering of the output is determined by an array of keys and possibly "sub-key arrays", which are just
     ordered arrays of keys.
    */
    public void displayStatusForUpload(Map<String, Object> uploadDict, boolean hasManyUploadDicts, int index) {
        // The header comes first, because subclasses use it to open the container that the
        // following key and value lines are written into.
        displayStatusHeader(hasManyUploadDicts, index);

        displayStatusDictionary(uploadDict);
    }

    public void setVendorID(String vendorID) {
        this.vendorID = vendorID;
    }

    public void setAppleID(Number appleID) {
        this.appleID = appleID;
    }

    public void setITCStatus(String iTCStatus) {
        this.iTCStatus = iTCStatus;
    }

    /**
     * Display header information at top of output (if desired).  This should only be called AFTER the vendorID, appleID, and iTCStatus
     * have been set
     */
    public void displayHeader() {
        if(vendorID != null) {
            Logger.essential("Vendor identifier:\t" + vendorID);
        }
        if(appleID != null) {
            Logger.essential("Apple identifier:\t" + appleID);
        }
        if(iTCStatus != null) {
            Logger.essential("iTunesConnect Status:\t" + iTCStatus);
        }
    }


    /**
     * Finalize the output (flush to disk, etc.).
     */
    public void complete() {
        Logger.essential(" ");
    }

    /**
     * Logs error if one error is encountered.
     */
    public void logErrorMessage(String msg) {
        Logger.error(msg);
    }

    /**
     * Displays the errors returned by the web service call.
     */
    public void logReturnedErrors(Map<String, Object> returnValue) {
        Application.displaySOAPErrorMessages(returnValue);
    }

    /**
     * Logs warnings returned by the web service call.
     */
    public void logReturnedWarnings(Map<String, Object> returnValue) {
        //do nothing by default
    }

    /* Override within subclasses for different types of output */
    void displayKeyAndValue(String aTitle, Object aValue) {
        Logger.essential( aTitle + ":\t" + aValue);
    }
    void displayStatusHeader(boolean hasManyUploadDicts, int index) {
        Logger.essential(" ");
        String setNumInfo = "";
        if(hasManyUploadDicts) {
            // Set numbers are 1-based for display, so index 0 prints " Set 1".
            setNumInfo = " Set " + (index + 1);
        }
        Logger.essential("-------------------------Status Info"+ setNumInfo +"-------------------------");
    }
    void logErrorMessageWithException(String msg, Exception re) {
        Logger.error(msg, re);
    }

    void endProcessingForKey(@SuppressWarnings("unused") String newKey) {
        //do nothing by default
    }
    void beginProcessingForKey(@SuppressWarnings("unused") String newKey) {
        //do nothing by default
    }

    //Return list of keys from the infoDict in order.
    private Iterator keyIterator(Map<String, Object> infoDict, List<Object> overrideDisplayOrderList) {
        //If there is a specific display order, use that, otherwise go off
        //of the key order specified in field order,
        //and finally as a last resort go off of an unspecified key order.

        Iterator keysIterator;
        if(overrideDisplayOrderList != null) {
            keysIterator = overrideDisplayOrderList.iterator();
        }
        else if(keysForDisplayOrder != null) {
            keysIterator = keysForDisplayOrder.iterator();
        }
        else {
            keysIterator = infoDict.keySet().iterator();
        }

        return keysIterator;
    }

    //Returns the title for the key, and if none is found, just returns the given key as the title.
    private String fieldTitleForKeyWithDefault(String aKeyString, String fallback) {
        String result = null;
        if(fieldTitles != null) {
            result = fieldTitles.get(aKeyString);
        }
        if(result == null || result.length() == 0) {
            result = fallback;
        }
        return result;
    }

    private void displayStatusDictionary(Map<String, Object> infoDict)  {
        displayStatusDictionary(infoDict, null);
    }

    private void displayStatusDictionary(Map<String, Object> infoDict, List<Object> overrideDisplayOrderList)  {
        if(infoDict == null) {
            throw new RuntimeException("There is no status information to display.");
        }

        // Key order comes from the override list first, then keysForDisplayOrder, then the map's
        // own key order. Keys named in an order list but absent from infoDict still print, with
        // the value "N/A".
        Iterator keyIterator = keyIterator(infoDict, overrideDisplayOrderList);
        while( keyIterator.hasNext()) {
            Object aKey = keyIterator.next();

            // A failure on one key is logged and the loop moves on, so one bad entry does not hide
            // the rest of the status.
            try {
                // String keys print as a title and value pair. Map keys describe a sub-dictionary
                // together with its own key order.
                if( aKey instanceof String) {
                    String aKeyString = (String)aKey;
                    if(aKeyString != null) {
                        displayStatusInfoWithKeyString(infoDict, aKeyString);
                    }
                }
                else if( aKey instanceof Map) {
                    Map<String, Object> aKeyMap = (Map<String, Object>)aKey;
                    if(aKeyMap != null) {
                        displayStatusInfoWithKeyMap(infoDict, aKeyMap);
                    }
                }
                else {
                    // Any other key type is reported and skipped, not thrown.
                    logErrorMessage("Trying to display the status info, but encountered an issue with the display key '"+aKey+"'");
                }
            } catch (RuntimeException re) {
                logErrorMessageWithException("An error occurred while displaying status information.  Exception's message: " +re.getMessage(), re);
            }
        }
    }


    private void displayStatusInfoWithKeyString(Map<String, Object> infoDict, String aKeyString) {
        if(infoDict == null) {
            throw new RuntimeException("There is no status information to display.");
        }

        if( aKeyString == null || aKeyString.length()==0) {
            return;
        }

        Object aValue = infoDict.get(aKeyString);
        if(aValue == null) {
            aValue = "N/A";
        }

        // A nested map with no order entry is shown flat, inline at this level, using the
        // top-level display order or its own key order.
        if(aValue instanceof Map) {
            displayStatusDictionary((Map<String, Object>)aValue);
        }
        else {
            // Uses the configured title when one is present and non-empty, otherwise the raw key.
            String aTitle = fieldTitleForKeyWithDefault(aKeyString, aKeyString);
            displayKeyAndValue(aTitle, aValue);
        }
    }

    private void displayStatusInfoWithKeyMap(Map<String, Object> infoDict, Map<String, Object> aKeyMap) {
        if(infoDict == null) {
            throw new RuntimeException("There is no status information to display.");
        }
        if(aKeyMap == null) {
            throw new RuntimeException("It is unknow which information to display.");
        }

        // An empty order map displays nothing.
        if(aKeyMap.keySet().size() == 0) {
            return;
        }
        // An order map must hold exactly one entry. With several entries the order is ambiguous,
        // so it is logged and skipped.
        if(aKeyMap.keySet().size() > 1) {
            logErrorMessage("Trying to display the status info, but encountered an issue with the display key '"+aKeyMap+"'");
            return;
        }

        ArrayList<String> tempKeys = new ArrayList<>(aKeyMap.keySet());
        String newKey = tempKeys.get(0);
        List<Object> newDisplayOrderList = null;
        try {
            // The entry's value must be an Object[] of keys. Any other type fails the cast and is
            // logged. A null value gives a NullPointerException from Arrays.asList, which is also
            // caught here.
            Object[] tempDisplayOrderArray = (Object[]) aKeyMap.get(newKey);
            newDisplayOrderList = Arrays.asList(tempDisplayOrderArray);
        }
        catch(RuntimeException re) {
            logErrorMessage("Trying to display the status info, but encountered an issue with the display key '"+aKeyMap+"'");
            return;
        }

        Object tempInfoDictObject = infoDict.get(newKey);
        // Begin and end bracket all output for this key, so subclasses can change how its values
        // render. The finally block makes sure end runs after every early return.
        beginProcessingForKey(newKey);
        try {
            // A single sub-dictionary is shown with the sub-key order.
            if (tempInfoDictObject instanceof Map) {
                Map<String, Object> newInfoDict = (Map<String, Object>) tempInfoDictObject;
                if (newInfoDict != null) {
                    displayStatusDictionary(newInfoDict, newDisplayOrderList);
                }
                return;
            }
            // A key absent from the status map produces no output at all, not even "N/A".
            if (tempInfoDictObject == null) {
                return;
            }
            //else try the list below.

            try {
                // Otherwise the value must be an array of maps, and each map is shown in turn with
                // the same sub-key order. Elements that are not maps fail inside the loop and are
                // logged here; any maps already shown stay in the output.
                Object[] tempInfoDictArray = (Object[]) infoDict.get(newKey);
                List newInfoDictList = Arrays.asList(tempInfoDictArray);
                if (newInfoDictList != null) {

                    Iterator<Map<String, Object>> dictIterator = newInfoDictList.iterator();
                    while (dictIterator.hasNext()) {
                        Map<String, Object> newInfoDict = dictIterator.next();
                        displayStatusDictionary(newInfoDict, newDisplayOrderList);
                    }
                }
            } catch (RuntimeException re) {
                logErrorMessage("Trying to display the status info, but encountered an issue with the status info's value for the key '" + newKey + "'");
            }
        }
        finally {
            endProcessingForKey(newKey);
        }
    }

}
