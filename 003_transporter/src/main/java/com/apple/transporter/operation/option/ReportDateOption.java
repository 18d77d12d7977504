/*
 * Declares the -reportDate option, which takes one value: a report date or the word all. The value
 * is not checked here.
 */
package com.apple.transporter.operation.option;

public class ReportDateOption extends BaseOption
{
    private static final long serialVersionUID = -6461649495651630655L;

    public static final String NAME = "reportDate";

    public ReportDateOption()
    {
        super(NAME, true,
                "The -reportDate option specifies the date of the report to download, if it is available. The special value 'all' may be used to download all available reports.");
    }
}
