/*
 * Defines an enumerated -assetType option whose only allowed value is "audiobook".
 */
package com.apple.transporter.operation.option;

public class AssetTypeOption extends EnumeratedValueOption {

    public AssetTypeOption() {
        super("assetType", new String[] { "audiobook" }, "The -assetType option value specifies the asset type that you are searching for.  The valid assetType values are: audiobook");
    }

}
