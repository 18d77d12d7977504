/*
 * Defines the -account_type option, limited to three account-type values; the caller decides
 * whether it is required.
 */
package com.apple.transporter.operation.option;

public class AccountTypeOption extends EnumeratedValueOption {

    private static final long serialVersionUID = -2858492657162323770L;

    public static final String NAME = "account_type";

    public static final String appStoreConnectEnumeratedValue = "app_store_connect";
    public static final String iTunesConnectEnumeratedValue = "itunes_connect";
    public static final String encodingHouseEnumeratedValue = "encoding_house";

    public AccountTypeOption(boolean isRequired) {
        super(NAME, new String[]{appStoreConnectEnumeratedValue, iTunesConnectEnumeratedValue, encodingHouseEnumeratedValue});
        // Set after the super call because the value list in this text comes from the values
        // already passed to the superclass.
        setDescription("The -account_type option value specifies the type of user account.  The valid quality values are: " + getEnumeratedValuesAsString());
        setRequired(isRequired);
    }
}
