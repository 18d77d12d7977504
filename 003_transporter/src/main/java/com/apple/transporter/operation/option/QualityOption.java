/*
 * Declares the -quality option, limited to three values. Its help text is built from the value
 * list, so the two stay in step.
 */
package com.apple.transporter.operation.option;

public class QualityOption extends EnumeratedValueOption
{
    private static final long serialVersionUID = 2918954462532685466L;

    public QualityOption()
    {
        super("quality", new String[] { "standard", "high", "scratch" });

        setDescription("The -" + "quality" + " option value specifies the QC quality.  The valid quality values are: "
                + getEnumeratedValuesAsString());
    }
}
