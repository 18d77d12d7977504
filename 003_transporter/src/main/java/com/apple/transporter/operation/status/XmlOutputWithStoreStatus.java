package com.apple.transporter.operation.status;

import com.apple.transporter.core.util.XMLUtil;

public class XmlOutputWithStoreStatus extends XmlOutput {
    private XMLUtil.XMLTag storeStatusInfoTag;
    private boolean processingStoreStatus;

    public XmlOutputWithStoreStatus() {
        // The root is named "status" rather than "upload_status".
        super(new XMLUtil.XMLTag("status", 1));
    }

    @Override
    void displayKeyAndValue(String aTitle, Object aValue) {
        //rather than supplying a generic key-value tag, lets make this one a bit nicer
        if (processingStoreStatus) {
            //noinspection SpellCheckingInspection
            XMLUtil.XMLTag storeState = new XMLUtil.XMLTag("store_state");
            // Within storeStatus, each entry becomes a store_state element. Its title becomes the
            // state attribute and its value the text.
            storeState.addAttribute("state", aTitle);
            storeState.setText(aValue.toString());
            storeStatusInfo().addChildTag(storeState);
        } else {
            super.displayKeyAndValue(aTitle, aValue);
        }
    }

    @Override
    void displayStatusHeader(boolean hasManyUploadDicts, int index) {
        super.displayStatusHeader(hasManyUploadDicts, index);
        // Each status set starts its own store_status_info tag, which is created lazily on the
        // first store state.
        storeStatusInfoTag = null;  //make sure we don't use the previous store status
    }

    @Override
    void endProcessingForKey(String newKey) {
        // Processing for a single key ends here. This flag is only turned on by a key named
        // exactly "storeStatus".
        processingStoreStatus = false;
    }

    @Override
    void beginProcessingForKey(String newKey) {
        processingStoreStatus = "storeStatus".equals(newKey);
    }

    //Save this data separately since it needs to have an attribute and improves the organization of the xml
    private XMLUtil.XMLTag storeStatusInfo() {
        // The tag is created on first use, so a set with no store states adds no empty
        // store_status_info element.
        if (storeStatusInfoTag == null) {
            //noinspection SpellCheckingInspection
            storeStatusInfoTag = new XMLUtil.XMLTag("store_status_info");
            statusRoot.addChildTag(storeStatusInfoTag);
        }
        return storeStatusInfoTag;
    }
}
