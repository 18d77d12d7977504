/*
 * Declares the required -type option, which names report types or all. The value is not validated
 * here.
 */
package com.apple.transporter.operation.option;

public class ReportTypeOption extends BaseOption
{
    private static final long serialVersionUID = 2880866859333120881L;

    public static final String NAME = "type";

    public ReportTypeOption()
    {
        super(NAME, true,
                "The -type option specifies the report types to request, or the special value 'all' to request each type of report.");
        setRequired(true);
    }
}
