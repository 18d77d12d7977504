/*
 * Defines the -artistType option, whose allowed values depend on a mode string and can be replaced
 * through a "<mode>.allowedArtistTypes" system property holding a comma-separated list. The
 * constructor builds the help text from that list. After processing, validate() reads the stored
 * value from system properties. It accepts an exact match, rewrites the property to the listed
 * spelling on a case-insensitive match, and otherwise throws with the allowed values.
 * typeNameValue() maps the stored value through the ArtistType enum to its type name.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;

public class ArtistTypeOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = -6779088741211835309L;

    public static final String NAME = "artistType";

    /**
     * Each constant carries a display name, a type name and a numeric id; the two-argument
     * constructor makes the type name equal to the display name, e.g. ARTIST has "Artist" for
     * both.
     */
    public enum ArtistType {
        ARTIST("Artist", 1), 
        TV_SHOW("TV Show", 2), 
        STUDIO("Studio", 3), 
        PODCAST("Podcast", "Podcast Artist", 4), 
        AUTHOR("Author", 5), 
        MOVIE("Movie", "Movie Artist", 6), 
        SOFTWARE("Software", "Software Artist", 7),
        ITUNES_U("iTunes U", "iTunes U Artist", 8);

        final String displayName;

        final String artistTypeName;

        final int typeId;

        ArtistType(String displayName, String artistTypeName, int typeId) {
            this.displayName = displayName;
            this.artistTypeName = artistTypeName;
            this.typeId = typeId;
        }

        ArtistType(String displayName, int typeId) {
            this(displayName, displayName, typeId);
        }

        public String typeName() {
            return artistTypeName;
        }

        public String displayName() {
            return displayName;
        }

        /**
         * Scans the constants in declaration order, comparing display name, then type name, then
         * constant name, all ignoring case; the first hit wins, e.g. "movie artist" returns MOVIE
         * through its type name, and an unmatched value returns null.
         */
        public static ArtistType of(String value) {
            for (ArtistType at : ArtistType.values()) {
                if (at.displayName.equalsIgnoreCase(value))
                    return at;
                if (at.artistTypeName.equalsIgnoreCase(value))
                    return at;
                if (at.name().equalsIgnoreCase(value))
                    return at;
            }
            return null;
        }
    }

    public ArtistTypeOption(String mode) throws IllegalArgumentException {
        super(NAME, true);
        setDescription(description(mode));
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        Optional<String> optVal = value();
        if (!optVal.isPresent())
            return;

        // The mode checked here comes from the "m" system property at validation time, not from
        // the mode given to the constructor.
        String mode = System.getProperty("m");

        List<String> validValues = validOptionValues(mode);
        for (String v : validValues) {
            if (v.equals(optVal.get()))
                return;
            // Set the system property if the case doesn't match
            if (v.equalsIgnoreCase(optVal.get())) {
                // Rewriting the property lets later calls to value() see the listed casing, e.g.
                // with the lookupArtist defaults "movie" is stored back as "Movie".
                System.setProperty(NAME, v);
                return;
            }
        }

        String valuesString = StringUtil.join(validValues, ", ", ", or ", " or ", true);
        // One allowed value gives "it must be X" wording, and several give "it must be either ..."
        // with the joined list.
        if (validValues.size() == 1) {
            throw new OptionValidationException(
                    "The -" + NAME + " option specified (" + "\"" + optVal.get() + "\")" + " is invalid, it must be " + valuesString + ".");
        } else {
            throw new OptionValidationException("The -" + NAME + " option specified (" + "\"" + optVal.get() + "\")" + " is invalid, it must be either "
                    + valuesString + ".");
        }
    }

    private static String description(String mode) {
        String value = null;

        // Only lookupArtist mode adds the note that "Artist" is used when the option is absent.
        if (mode != null && "lookupArtist".equals(mode)) {
            value = "The -artistType option specifies the artist type when searching for your artist. Valid options are: " + StringUtil.join(validOptionValues(mode), ", ", ", or ", " or ", true) + ". If -artistType is not specified, the value of \"" + ArtistType.ARTIST.typeName()
                    + "\" is used.";
        } else {
            value = "The -artistType option specifies the artist type to search for your artist's name. Valid options are: " + StringUtil.join(validOptionValues(mode), ", ", ", or ", " or ", true) + ".";
        }

        return value;
    }

    private static List<String> validOptionValues(String mode) {
        String s;
        // Defaults are "Artist,Movie,Author" for lookupArtist and "Artist" for createArtist and
        // every other mode; a null mode falls to the last branch and looks up the key
        // "null.allowedArtistTypes".
        if ("lookupArtist".equals(mode)) {
            s = System.getProperty("lookupArtist.allowedArtistTypes", "Artist,Movie,Author");
        } else if ("createArtist".equals(mode)) {
            s = System.getProperty("createArtist.allowedArtistTypes", ArtistType.ARTIST.displayName());
        } else {
            s = System.getProperty(mode + ".allowedArtistTypes", ArtistType.ARTIST.displayName());
        }
        // Tokens are trimmed, so "Artist, Movie" yields ["Artist", "Movie"]; StringTokenizer drops
        // empty tokens between adjacent commas, and callers get an unmodifiable list.
        StringTokenizer st = new StringTokenizer(s, ",");
        List<String> results = new ArrayList<>();
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            results.add(token);
        }
        return Collections.unmodifiableList(results);
    }

    public static Optional<String> typeNameValue() {
        // Converts the stored value into the matching constant's type name, e.g. "Podcast" gives
        // "Podcast Artist", and returns empty when the option was not set.
        Optional<String> optArtistTypeDisplayName = value();
        if (optArtistTypeDisplayName.isPresent())
            return Optional.ofNullable(ArtistType.of(optArtistTypeDisplayName.get()).artistTypeName);
        else
            return Optional.empty();
    }

    /**
     * Reads the system property that BaseOption.process wrote under the option name.
     */
    public static Optional<String> value() {
        return SysProps.getString(NAME);
    }
}
