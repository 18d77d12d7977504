package com.apple.transporter.operation.option;

/**
 * @classdesc -n option
 */
public class ArtistSearchOption extends BaseOption {

    public ArtistSearchOption() {
        // The no-argument form registers -n with a required argument.
        this("n", true);
    }

    /**
     * ArtistSearchOption Constructor
     * @param opt - Short representation of the option.
     * @param hasArg - flag indicating if an argument is required after this option (opt).
     * @throws IllegalArgumentException
     */
    public ArtistSearchOption(String opt, boolean hasArg) throws IllegalArgumentException {
        super(opt, hasArg, "The -n option specifies your artist's name.");        
    }
    
    /**
     * Return Artist Name in the System Property of -n
     * @return - the value of the n option
     */
    public static String artistName() {
        // The value is read from the system property "n", not from the command line object.
        return System.getProperty("n");
    }
}
