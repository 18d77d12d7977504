/*
 * Resolves a file extension to a pair of content type and type identifier, using lookup tables
 * that a static initializer fills once. The initializer builds three local HashMaps: extension to
 * content type, extension to UTI, and content type to UTI. Each extension key is checked against
 * its own map and a repeat throws IllegalStateException, while content-type keys are put with no
 * check, so a later put replaces an earlier one. The maps are then published through the static
 * final fields, and a few overrides are written through those fields. typeInfoForExt looks the
 * extension up in the extension-to-content-type table and then maps that content type to a UTI,
 * falling back to the octet-stream and public.data defaults when a lookup misses.
 */
package com.apple.transporter.core.util;

import com.apple.transporter.params.api.ParamCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Holds only static state and one static method, so all of its work happens in class
 * initialization and in typeInfoForExt. If any duplicate guard in the static block throws, the
 * class fails to initialize. The first use then fails with ExceptionInInitializerError and later
 * uses fail with NoClassDefFoundError, so a bad table edit breaks every caller, not just lookups
 * of the repeated key.
 */
public class UTIUtils {
    /**
     * First stage of typeInfoForExt. Keys are bare extensions with no leading dot, written in
     * lower case, and matched by exact, case-sensitive String equality, so ".mp3" and "MP3" both
     * miss. Its values are the keys that the second stage looks up in
     * CONTENT_TYPE_TO_UTI_TYPE_MAP.
     */
    private static final Map<String, String> EXT_TO_CONTENT_TYPE_MAP;
    /**
     * Maps an extension straight to a UTI and is filled with its own duplicate guard, independent
     * of the other tables. The same extension can appear here and in EXT_TO_CONTENT_TYPE_MAP with
     * values that do not agree. For example, "tgz" here holds the gnu-zip-tar identifier, while
     * its content type "application/x-gzip" leads to the gnu-zip identifier.
     */
    private static final Map<String, String> EXT_TO_UTI_TYPE_MAP;
    /**
     * Second stage of typeInfoForExt, keyed by the exact content-type string, parameters included.
     * It has no duplicate guard, so when a key is put twice the last put in source order is the
     * one kept. Several content types may share one UTI value.
     */
    private static final Map<String, String> CONTENT_TYPE_TO_UTI_TYPE_MAP;
    /**
     * The same string also appears as literals inside typeInfoForExt and as a key in
     * CONTENT_TYPE_TO_UTI_TYPE_MAP that maps to public.data. Editing this constant alone therefore
     * leaves the method's fallback returns unchanged.
     */
    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    /**
     * Referenced by name only where a content type was found but has no UTI entry. The blank-input
     * and unknown-extension returns use the equal literal "public.data" instead.
     */
    public static final String DEFAULT_UTI = "public.data";

    static {
        // Filled as a local and assigned to the final field only at the end of the block. A static
        // final field can be assigned just once, and the field becomes non-null only after every
        // guarded put above has succeeded.
        HashMap<String, String> extensionToContentTypeMap = new HashMap();
        // Local build map for EXT_TO_UTI_TYPE_MAP. Its guard checks only this map, so an extension
        // already present in the content-type map can still be added here.
        HashMap<String, String> extensionToUTIMap = new HashMap();
        // Local build map for CONTENT_TYPE_TO_UTI_TYPE_MAP. Entries are put directly with no
        // containsKey check, so repeated keys silently keep the later value.
        HashMap<String, String> contentTypeToUTIMap = new HashMap();
        // Every extension entry uses this check-then-put shape. If the key is already present, the
        // block throws with the key name in the message and class initialization aborts. The map
        // was just created empty, so this first check cannot fire; the pattern only starts to
        // matter from the second entry on.
        if (extensionToContentTypeMap.containsKey("wmlc")) {
            // The message is the extension followed by " already exists". It is the only clue to
            // which entry was duplicated, because the throw surfaces wrapped in
            // ExceptionInInitializerError.
            throw new IllegalStateException("wmlc already exists");
        } else {
            // Trace for typeInfoForExt("wmlc"): the content type is "application/vnd.wap.wmlc",
            // which has no key in the content-type table, so the result is that content type with
            // DEFAULT_UTI.
            extensionToContentTypeMap.put("wmlc", "application/vnd.wap.wmlc");
        }

        if (extensionToContentTypeMap.containsKey("xml")) {
            throw new IllegalStateException("xml already exists");
        } else {
            // Trace for typeInfoForExt("xml"): "application/xml" is later mapped to "public.xml",
            // so the pair is ("application/xml", "public.xml"). The extension-to-UTI table gives
            // "xml" a different value, but this lookup path never consults it.
            extensionToContentTypeMap.put("xml", "application/xml");
        }

        if (extensionToContentTypeMap.containsKey("pgm")) {
            throw new IllegalStateException("pgm already exists");
        } else {
            // "pgm" resolves to "image/x-portable-graymap". No UTI is registered for that content
            // type, so the second stage returns "public.data".
            extensionToContentTypeMap.put("pgm", "image/x-portable-graymap");
        }

        if (extensionToContentTypeMap.containsKey("mp3")) {
            throw new IllegalStateException("mp3 already exists");
        } else {
            // This value does not last. After the tables are published, the overrides replace the
            // "mp3" entry with "audio/mp3", and both content types map to "public.mp3", so only
            // the content type half of the result changes.
            extensionToContentTypeMap.put("mp3", "audio/mpeg");
        }

        if (extensionToContentTypeMap.containsKey("mpga")) {
            throw new IllegalStateException("mpga already exists");
        } else {
            // "mpga" shares "audio/mpeg" with "mp2". The guard checks keys only, not values, so
            // many extensions may carry the same content type. All of them resolve to "public.mp3"
            // through the audio/mpeg alias.
            extensionToContentTypeMap.put("mpga", "audio/mpeg");
        }

        if (extensionToContentTypeMap.containsKey("mp2")) {
            throw new IllegalStateException("mp2 already exists");
        } else {
            // Trace: typeInfoForExt("mp2") gives "audio/mpeg" and then "public.mp3". Unlike "mp3",
            // this extension is untouched by the overrides and keeps the audio/mpeg content type.
            extensionToContentTypeMap.put("mp2", "audio/mpeg");
        }

        if (extensionToContentTypeMap.containsKey("dmg")) {
            throw new IllegalStateException("dmg already exists");
        } else {
            // "dmg" yields "application/x-diskcopy". That content type has no UTI key, so the
            // caller receives ("application/x-diskcopy", "public.data").
            extensionToContentTypeMap.put("dmg", "application/x-diskcopy");
        }

        if (extensionToContentTypeMap.containsKey("src")) {
            throw new IllegalStateException("src already exists");
        } else {
            // The key "src" is matched as an extension string only. It has no link to directories
            // or paths, because lookups are plain map gets.
            extensionToContentTypeMap.put("src", "application/x-wais-source");
        }

        if (extensionToContentTypeMap.containsKey("xdp")) {
            throw new IllegalStateException("xdp already exists");
        } else {
            extensionToContentTypeMap.put("xdp", "application/vnd.adobe.xdp+xml");
        }

        if (extensionToContentTypeMap.containsKey("dll")) {
            throw new IllegalStateException("dll already exists");
        } else {
            // "dll" resolves to its own content type rather than octet-stream, and the second
            // stage then falls back to public.data because that content type is unmapped.
            extensionToContentTypeMap.put("dll", "application/x-msdownload");
        }

        if (extensionToContentTypeMap.containsKey("cpio")) {
            throw new IllegalStateException("cpio already exists");
        } else {
            // "cpio" is also added to the extension-to-UTI table further down. No exception
            // results, because each guard checks only the map it is about to write.
            extensionToContentTypeMap.put("cpio", "application/x-cpio");
        }

        if (extensionToContentTypeMap.containsKey("ez")) {
            throw new IllegalStateException("ez already exists");
        } else {
            // A two-letter key; lookups need the exact string "ez", and any surrounding whitespace
            // makes the get miss.
            extensionToContentTypeMap.put("ez", "application/andrew-inset");
        }

        if (extensionToContentTypeMap.containsKey("ras")) {
            throw new IllegalStateException("ras already exists");
        } else {
            // "ras" maps to an image content type with no UTI entry, so the UTI half falls back to
            // public.data.
            extensionToContentTypeMap.put("ras", "image/x-cmu-raster");
        }

        if (extensionToContentTypeMap.containsKey("man")) {
            throw new IllegalStateException("man already exists");
        } else {
            // Trace: typeInfoForExt("man") gives ("application/x-troff-man", "public.data"), since
            // the troff family of content types has no UTI keys.
            extensionToContentTypeMap.put("man", "application/x-troff-man");
        }

        if (extensionToContentTypeMap.containsKey("ppm")) {
            throw new IllegalStateException("ppm already exists");
        } else {
            // One of the portable-image entries; like "pgm" and "pbm" it reaches only the default
            // UTI.
            extensionToContentTypeMap.put("ppm", "image/x-portable-pixmap");
        }

        if (extensionToContentTypeMap.containsKey("csh")) {
            throw new IllegalStateException("csh already exists");
        } else {
            // "csh" also appears in the extension-to-UTI table with a script identifier. Through
            // typeInfoForExt it still yields public.data, because its content type
            // "application/x-csh" is unmapped.
            extensionToContentTypeMap.put("csh", "application/x-csh");
        }

        if (extensionToContentTypeMap.containsKey("xsl")) {
            throw new IllegalStateException("xsl already exists");
        } else {
            // Trace: typeInfoForExt("xsl") gives "text/xml", which the content table maps to
            // "public.xml". The pair is ("text/xml", "public.xml"), the same UTI that "xml"
            // reaches through a different content type.
            extensionToContentTypeMap.put("xsl", "text/xml");
        }

        if (extensionToContentTypeMap.containsKey("spl")) {
            throw new IllegalStateException("spl already exists");
        } else {
            // "spl" resolves to a content type with no UTI key, so the result carries public.data.
            extensionToContentTypeMap.put("spl", "application/x-futuresplash");
        }

        if (extensionToContentTypeMap.containsKey("skp")) {
            throw new IllegalStateException("skp already exists");
        } else {
            // This and the next three entries give four extensions one content type. Adding
            // another extension with the same value is allowed, while repeating any of these four
            // keys would throw.
            extensionToContentTypeMap.put("skp", "application/x-koan");
        }

        if (extensionToContentTypeMap.containsKey("skd")) {
            throw new IllegalStateException("skd already exists");
        } else {
            extensionToContentTypeMap.put("skd", "application/x-koan");
        }

        if (extensionToContentTypeMap.containsKey("skt")) {
            throw new IllegalStateException("skt already exists");
        } else {
            extensionToContentTypeMap.put("skt", "application/x-koan");
        }

        if (extensionToContentTypeMap.containsKey("skm")) {
            throw new IllegalStateException("skm already exists");
        } else {
            // Last of the four extensions sharing "application/x-koan"; each resolves to that
            // content type with public.data.
            extensionToContentTypeMap.put("skm", "application/x-koan");
        }

        if (extensionToContentTypeMap.containsKey("pcx")) {
            throw new IllegalStateException("pcx already exists");
        } else {
            // "pcx" has an image content type but no UTI entry, so the second stage returns
            // DEFAULT_UTI.
            extensionToContentTypeMap.put("pcx", "image/x-pcx");
        }

        if (extensionToContentTypeMap.containsKey("mp4")) {
            throw new IllegalStateException("mp4 already exists");
        } else {
            // Trace: typeInfoForExt("mp4") gives "video/mp4", which maps to "public.mpeg-4". The
            // pair is ("video/mp4", "public.mpeg-4").
            extensionToContentTypeMap.put("mp4", "video/mp4");
        }

        if (extensionToContentTypeMap.containsKey("mpg4")) {
            throw new IllegalStateException("mpg4 already exists");
        } else {
            // The alias "mpg4" resolves exactly like "mp4", to ("video/mp4", "public.mpeg-4").
            extensionToContentTypeMap.put("mpg4", "video/mp4");
        }

        if (extensionToContentTypeMap.containsKey("fp6")) {
            throw new IllegalStateException("fp6 already exists");
        } else {
            // Start of a run of numbered variants (fp6 down to fp) that all share one content
            // type. Each numbered key is distinct, so the guard passes for all of them.
            extensionToContentTypeMap.put("fp6", "application/x-filemaker");
        }

        if (extensionToContentTypeMap.containsKey("fp5")) {
            throw new IllegalStateException("fp5 already exists");
        } else {
            extensionToContentTypeMap.put("fp5", "application/x-filemaker");
        }

        if (extensionToContentTypeMap.containsKey("fp4")) {
            throw new IllegalStateException("fp4 already exists");
        } else {
            extensionToContentTypeMap.put("fp4", "application/x-filemaker");
        }

        if (extensionToContentTypeMap.containsKey("fp3")) {
            throw new IllegalStateException("fp3 already exists");
        } else {
            extensionToContentTypeMap.put("fp3", "application/x-filemaker");
        }

        if (extensionToContentTypeMap.containsKey("fp2")) {
            throw new IllegalStateException("fp2 already exists");
        } else {
            extensionToContentTypeMap.put("fp2", "application/x-filemaker");
        }

        if (extensionToContentTypeMap.containsKey("fp")) {
            throw new IllegalStateException("fp already exists");
        } else {
            // The bare "fp" is a separate key from "fp2" through "fp6". Lookup never strips
            // digits, so each variant needs its own entry.
            extensionToContentTypeMap.put("fp", "application/x-filemaker");
        }

        if (extensionToContentTypeMap.containsKey("oda")) {
            throw new IllegalStateException("oda already exists");
        } else {
            // "oda" maps to "application/oda", which has no UTI key, so the result carries
            // public.data.
            extensionToContentTypeMap.put("oda", "application/oda");
        }

        if (extensionToContentTypeMap.containsKey("gz")) {
            throw new IllegalStateException("gz already exists");
        } else {
            // Trace: typeInfoForExt("gz") gives "application/x-gzip", which the content table maps
            // to the gnu-zip archive identifier.
            extensionToContentTypeMap.put("gz", "application/x-gzip");
        }

        if (extensionToContentTypeMap.containsKey("tgz")) {
            throw new IllegalStateException("tgz already exists");
        } else {
            // "tgz" shares "application/x-gzip", so typeInfoForExt returns the gnu-zip identifier
            // for it too, not the tar variant stored for "tgz" in the extension-to-UTI table.
            extensionToContentTypeMap.put("tgz", "application/x-gzip");
        }

        if (extensionToContentTypeMap.containsKey("cpgz")) {
            throw new IllegalStateException("cpgz already exists");
        } else {
            // "cpgz" also resolves through "application/x-gzip" to the same gnu-zip identifier as
            // "gz" and "tgz".
            extensionToContentTypeMap.put("cpgz", "application/x-gzip");
        }

        if (extensionToContentTypeMap.containsKey("cpt")) {
            throw new IllegalStateException("cpt already exists");
        } else {
            // "cpt" resolves to a content type with no UTI key, giving public.data.
            extensionToContentTypeMap.put("cpt", "application/mac-compactpro");
        }

        if (extensionToContentTypeMap.containsKey("aiff")) {
            throw new IllegalStateException("aiff already exists");
        } else {
            // Trace: typeInfoForExt("aiff") gives "audio/x-aiff", which maps to
            // "public.aiff-audio".
            extensionToContentTypeMap.put("aiff", "audio/x-aiff");
        }

        if (extensionToContentTypeMap.containsKey("m4p")) {
            throw new IllegalStateException("m4p already exists");
        } else {
            // Trace: typeInfoForExt("m4p") gives ("audio/x-m4p", "public.data"). That content type
            // is unmapped, and the protected-audio identifier stored under "m4p" in the
            // extension-to-UTI table is not consulted.
            extensionToContentTypeMap.put("m4p", "audio/x-m4p");
        }

        if (extensionToContentTypeMap.containsKey("msh")) {
            throw new IllegalStateException("msh already exists");
        } else {
            // The three mesh extensions ("msh", "mesh", "silo") share "model/mesh" and reach only
            // DEFAULT_UTI.
            extensionToContentTypeMap.put("msh", "model/mesh");
        }

        if (extensionToContentTypeMap.containsKey("mesh")) {
            throw new IllegalStateException("mesh already exists");
        } else {
            extensionToContentTypeMap.put("mesh", "model/mesh");
        }

        if (extensionToContentTypeMap.containsKey("silo")) {
            throw new IllegalStateException("silo already exists");
        } else {
            extensionToContentTypeMap.put("silo", "model/mesh");
        }

        if (extensionToContentTypeMap.containsKey("xfdf")) {
            throw new IllegalStateException("xfdf already exists");
        } else {
            // "xfdf" maps to its own content type; compare "xfd" and "xdp", which are separate
            // keys with different values.
            extensionToContentTypeMap.put("xfdf", "application/vnd.adobe.xfdf");
        }

        if (extensionToContentTypeMap.containsKey("wbxml")) {
            throw new IllegalStateException("wbxml already exists");
        } else {
            // "wbxml" is a distinct key from "wmlc", "wml" and "wmls", even though all share the
            // wap content-type prefix.
            extensionToContentTypeMap.put("wbxml", "application/vnd.wap.wbxml");
        }

        if (extensionToContentTypeMap.containsKey("pnm")) {
            throw new IllegalStateException("pnm already exists");
        } else {
            // The portable-anymap entry; the result is ("image/x-portable-anymap", "public.data").
            extensionToContentTypeMap.put("pnm", "image/x-portable-anymap");
        }

        if (extensionToContentTypeMap.containsKey("t")) {
            throw new IllegalStateException("t already exists");
        } else {
            // A single-letter key. A lookup for "t" hits only when the caller passes exactly that
            // one character, with no dot.
            extensionToContentTypeMap.put("t", "application/x-troff");
        }

        if (extensionToContentTypeMap.containsKey("tr")) {
            throw new IllegalStateException("tr already exists");
        } else {
            // "tr" and "roff" share "application/x-troff" with "t".
            extensionToContentTypeMap.put("tr", "application/x-troff");
        }

        if (extensionToContentTypeMap.containsKey("roff")) {
            throw new IllegalStateException("roff already exists");
        } else {
            extensionToContentTypeMap.put("roff", "application/x-troff");
        }

        if (extensionToContentTypeMap.containsKey("html")) {
            throw new IllegalStateException("html already exists");
        } else {
            // Trace: typeInfoForExt("html") gives "text/html", which has no key in the content
            // table. The pair is ("text/html", "public.data"), even though "html" maps to
            // public.html in the extension-to-UTI table.
            extensionToContentTypeMap.put("html", "text/html");
        }

        if (extensionToContentTypeMap.containsKey("jhtml")) {
            throw new IllegalStateException("jhtml already exists");
        } else {
            // "jhtml" resolves the same way as "html", with the default UTI.
            extensionToContentTypeMap.put("jhtml", "text/html");
        }

        if (extensionToContentTypeMap.containsKey("qif")) {
            throw new IllegalStateException("qif already exists");
        } else {
            // "qif" maps to "text/qif", which has no UTI entry.
            extensionToContentTypeMap.put("qif", "text/qif");
        }

        if (extensionToContentTypeMap.containsKey("xyz")) {
            throw new IllegalStateException("xyz already exists");
        } else {
            // The key "xyz" is a real table entry here; typeInfoForExt("xyz") returns
            // ("chemical/x-xyz", "public.data").
            extensionToContentTypeMap.put("xyz", "chemical/x-xyz");
        }

        if (extensionToContentTypeMap.containsKey("bcpio")) {
            throw new IllegalStateException("bcpio already exists");
        } else {
            // "bcpio" is a separate key from "cpio", with a different content type.
            extensionToContentTypeMap.put("bcpio", "application/x-bcpio");
        }

        if (extensionToContentTypeMap.containsKey("igs")) {
            throw new IllegalStateException("igs already exists");
        } else {
            // "igs" and "iges" both map to "model/iges".
            extensionToContentTypeMap.put("igs", "model/iges");
        }

        if (extensionToContentTypeMap.containsKey("iges")) {
            throw new IllegalStateException("iges already exists");
        } else {
            extensionToContentTypeMap.put("iges", "model/iges");
        }

        if (extensionToContentTypeMap.containsKey("pnt")) {
            throw new IllegalStateException("pnt already exists");
        } else {
            // Start of three extensions for "image/x-macpaint". "pntg" also has a UTI in the other
            // table, but through this path it gets public.data.
            extensionToContentTypeMap.put("pnt", "image/x-macpaint");
        }

        if (extensionToContentTypeMap.containsKey("pntg")) {
            throw new IllegalStateException("pntg already exists");
        } else {
            extensionToContentTypeMap.put("pntg", "image/x-macpaint");
        }

        if (extensionToContentTypeMap.containsKey("mac")) {
            throw new IllegalStateException("mac already exists");
        } else {
            extensionToContentTypeMap.put("mac", "image/x-macpaint");
        }

        if (extensionToContentTypeMap.containsKey("xls")) {
            throw new IllegalStateException("xls already exists");
        } else {
            // Trace: typeInfoForExt("xls") gives "application/vnd.ms-excel". That key is put three
            // times in the content table, and the last put wins, so the UTI returned is the one
            // ending in ".xlw".
            extensionToContentTypeMap.put("xls", "application/vnd.ms-excel");
        }

        if (extensionToContentTypeMap.containsKey("rgb")) {
            throw new IllegalStateException("rgb already exists");
        } else {
            // "rgb" resolves to "image/x-rgb" with the default UTI.
            extensionToContentTypeMap.put("rgb", "image/x-rgb");
        }

        if (extensionToContentTypeMap.containsKey("xpm")) {
            throw new IllegalStateException("xpm already exists");
        } else {
            extensionToContentTypeMap.put("xpm", "image/x-xpixmap");
        }

        if (extensionToContentTypeMap.containsKey("tcl")) {
            throw new IllegalStateException("tcl already exists");
        } else {
            // "tcl" maps to "application/x-tcl" and then to public.data.
            extensionToContentTypeMap.put("tcl", "application/x-tcl");
        }

        if (extensionToContentTypeMap.containsKey("dms")) {
            throw new IllegalStateException("dms already exists");
        } else {
            // Start of a run of extensions mapped to "application/octet-stream", which the content
            // table maps to public.data. typeInfoForExt("dms") therefore returns exactly the same
            // pair as an unknown extension, and a caller cannot tell the two cases apart from the
            // result.
            extensionToContentTypeMap.put("dms", "application/octet-stream");
        }

        if (extensionToContentTypeMap.containsKey("lha")) {
            throw new IllegalStateException("lha already exists");
        } else {
            // "lha" and "lzh" are both octet-stream entries.
            extensionToContentTypeMap.put("lha", "application/octet-stream");
        }

        if (extensionToContentTypeMap.containsKey("lzh")) {
            throw new IllegalStateException("lzh already exists");
        } else {
            extensionToContentTypeMap.put("lzh", "application/octet-stream");
        }

        if (extensionToContentTypeMap.containsKey("class")) {
            throw new IllegalStateException("class already exists");
        } else {
            // The key "class" is an ordinary string key.
            extensionToContentTypeMap.put("class", "application/octet-stream");
        }

        if (extensionToContentTypeMap.containsKey("so")) {
            throw new IllegalStateException("so already exists");
        } else {
            // "so" is another octet-stream key; it resolves to the default pair.
            extensionToContentTypeMap.put("so", "application/octet-stream");
        }

        if (extensionToContentTypeMap.containsKey("iso")) {
            throw new IllegalStateException("iso already exists");
        } else {
            // "iso" also yields ("application/octet-stream", "public.data").
            extensionToContentTypeMap.put("iso", "application/octet-stream");
        }

        if (extensionToContentTypeMap.containsKey("fla")) {
            throw new IllegalStateException("fla already exists");
        } else {
            // Last of the octet-stream entries; the default pair again.
            extensionToContentTypeMap.put("fla", "application/octet-stream");
        }

        if (extensionToContentTypeMap.containsKey("mif")) {
            throw new IllegalStateException("mif already exists");
        } else {
            // "mif" maps to "application/vnd.mif", which has no UTI key.
            extensionToContentTypeMap.put("mif", "application/vnd.mif");
        }

        if (extensionToContentTypeMap.containsKey("hdf")) {
            throw new IllegalStateException("hdf already exists");
        } else {
            // "hdf" resolves to a content type with no UTI key, so the UTI half is public.data.
            extensionToContentTypeMap.put("hdf", "application/x-hdf");
        }

        if (extensionToContentTypeMap.containsKey("ms")) {
            throw new IllegalStateException("ms already exists");
        } else {
            // "ms", "me" and "man" are separate troff-family keys with separate content types.
            extensionToContentTypeMap.put("ms", "application/x-troff-ms");
        }

        if (extensionToContentTypeMap.containsKey("wmlsc")) {
            throw new IllegalStateException("wmlsc already exists");
        } else {
            // "wmlsc" differs from "wmls" by one letter. Exact matching keeps them distinct, so
            // each needs its own entry.
            extensionToContentTypeMap.put("wmlsc", "application/vnd.wap.wmlscriptc");
        }

        if (extensionToContentTypeMap.containsKey("wrl")) {
            throw new IllegalStateException("wrl already exists");
        } else {
            // "wrl" and "vrml" share "model/vrml".
            extensionToContentTypeMap.put("wrl", "model/vrml");
        }

        if (extensionToContentTypeMap.containsKey("vrml")) {
            throw new IllegalStateException("vrml already exists");
        } else {
            extensionToContentTypeMap.put("vrml", "model/vrml");
        }

        if (extensionToContentTypeMap.containsKey("pdb")) {
            throw new IllegalStateException("pdb already exists");
        } else {
            // "pdb" maps to a chemical content type with no UTI entry.
            extensionToContentTypeMap.put("pdb", "chemical/x-pdb");
        }

        if (extensionToContentTypeMap.containsKey("movie")) {
            throw new IllegalStateException("movie already exists");
        } else {
            // "movie" resolves to "video/x-sgi-movie" and public.data.
            extensionToContentTypeMap.put("movie", "video/x-sgi-movie");
        }

        if (extensionToContentTypeMap.containsKey("ice")) {
            throw new IllegalStateException("ice already exists");
        } else {
            // "ice" maps to "x-conference/x-cooltalk", which is unmapped in the content table.
            extensionToContentTypeMap.put("ice", "x-conference/x-cooltalk");
        }

        if (extensionToContentTypeMap.containsKey("me")) {
            throw new IllegalStateException("me already exists");
        } else {
            extensionToContentTypeMap.put("me", "application/x-troff-me");
        }

        if (extensionToContentTypeMap.containsKey("sgml")) {
            throw new IllegalStateException("sgml already exists");
        } else {
            // "sgml" and "sgm" share "text/sgml".
            extensionToContentTypeMap.put("sgml", "text/sgml");
        }

        if (extensionToContentTypeMap.containsKey("sgm")) {
            throw new IllegalStateException("sgm already exists");
        } else {
            extensionToContentTypeMap.put("sgm", "text/sgml");
        }

        if (extensionToContentTypeMap.containsKey("ppt")) {
            throw new IllegalStateException("ppt already exists");
        } else {
            // Trace: typeInfoForExt("ppt") gives "application/vnd.ms-powerpoint". Of that key's
            // three puts in the content table the last one is kept, so the UTI returned is the one
            // ending in ".pps".
            extensionToContentTypeMap.put("ppt", "application/vnd.ms-powerpoint");
        }

        if (extensionToContentTypeMap.containsKey("texinfo")) {
            throw new IllegalStateException("texinfo already exists");
        } else {
            // "texinfo" and "texi" share one content type; "tex" and "latex" are separate keys
            // below.
            extensionToContentTypeMap.put("texinfo", "application/x-texinfo");
        }

        if (extensionToContentTypeMap.containsKey("texi")) {
            throw new IllegalStateException("texi already exists");
        } else {
            extensionToContentTypeMap.put("texi", "application/x-texinfo");
        }

        if (extensionToContentTypeMap.containsKey("latex")) {
            throw new IllegalStateException("latex already exists");
        } else {
            // "latex" resolves to "application/x-latex" and the default UTI.
            extensionToContentTypeMap.put("latex", "application/x-latex");
        }

        if (extensionToContentTypeMap.containsKey("rpm")) {
            throw new IllegalStateException("rpm already exists");
        } else {
            // Trace: typeInfoForExt("rpm") gives "audio/x-pn-realaudio-plugin". The content table
            // has "audio/x-pn-realaudio" but not this longer string, and exact matching treats
            // them as different keys, so the UTI is public.data.
            extensionToContentTypeMap.put("rpm", "audio/x-pn-realaudio-plugin");
        }

        if (extensionToContentTypeMap.containsKey("vcd")) {
            throw new IllegalStateException("vcd already exists");
        } else {
            // "vcd" maps to "application/x-cdlink" with public.data.
            extensionToContentTypeMap.put("vcd", "application/x-cdlink");
        }

        if (extensionToContentTypeMap.containsKey("ps")) {
            throw new IllegalStateException("ps already exists");
        } else {
            // "ps", "eps" and "ai" all map to "application/postscript", which has no UTI key, so
            // each returns ("application/postscript", "public.data").
            extensionToContentTypeMap.put("ps", "application/postscript");
        }

        if (extensionToContentTypeMap.containsKey("eps")) {
            throw new IllegalStateException("eps already exists");
        } else {
            // "eps" is also present in the extension-to-UTI table; separate guards allow it in
            // both places.
            extensionToContentTypeMap.put("eps", "application/postscript");
        }

        if (extensionToContentTypeMap.containsKey("ai")) {
            throw new IllegalStateException("ai already exists");
        } else {
            extensionToContentTypeMap.put("ai", "application/postscript");
        }

        if (extensionToContentTypeMap.containsKey("wbmp")) {
            throw new IllegalStateException("wbmp already exists");
        } else {
            // "wbmp" resolves to the wap bitmap content type and public.data.
            extensionToContentTypeMap.put("wbmp", "image/vnd.wap.wbmp");
        }

        if (extensionToContentTypeMap.containsKey("wml")) {
            throw new IllegalStateException("wml already exists");
        } else {
            // "wml" maps to "text/vnd.wap.wml".
            extensionToContentTypeMap.put("wml", "text/vnd.wap.wml");
        }

        if (extensionToContentTypeMap.containsKey("rtx")) {
            throw new IllegalStateException("rtx already exists");
        } else {
            // "rtx" resolves to "text/richtext" and the default UTI.
            extensionToContentTypeMap.put("rtx", "text/richtext");
        }

        if (extensionToContentTypeMap.containsKey("fdf")) {
            throw new IllegalStateException("fdf already exists");
        } else {
            // "fdf" is a distinct key from "xfdf" and "xfd".
            extensionToContentTypeMap.put("fdf", "application/vnd.fdf");
        }

        if (extensionToContentTypeMap.containsKey("dcr")) {
            throw new IllegalStateException("dcr already exists");
        } else {
            // Three extensions ("dcr", "dir", "dxr") share "application/x-director".
            extensionToContentTypeMap.put("dcr", "application/x-director");
        }

        if (extensionToContentTypeMap.containsKey("dir")) {
            throw new IllegalStateException("dir already exists");
        } else {
            extensionToContentTypeMap.put("dir", "application/x-director");
        }

        if (extensionToContentTypeMap.containsKey("dxr")) {
            throw new IllegalStateException("dxr already exists");
        } else {
            extensionToContentTypeMap.put("dxr", "application/x-director");
        }

        if (extensionToContentTypeMap.containsKey("sv4crc")) {
            throw new IllegalStateException("sv4crc already exists");
        } else {
            // "sv4crc" and "sv4cpio" are separate keys with different content types.
            extensionToContentTypeMap.put("sv4crc", "application/x-sv4crc");
        }

        if (extensionToContentTypeMap.containsKey("orf")) {
            throw new IllegalStateException("orf already exists");
        } else {
            // "orf" maps to an image content type that is absent from the content table.
            extensionToContentTypeMap.put("orf", "image/x-olympus-or");
        }

        if (extensionToContentTypeMap.containsKey("nc")) {
            throw new IllegalStateException("nc already exists");
        } else {
            // "nc" and "cdf" share "application/x-netcdf".
            extensionToContentTypeMap.put("nc", "application/x-netcdf");
        }

        if (extensionToContentTypeMap.containsKey("cdf")) {
            throw new IllegalStateException("cdf already exists");
        } else {
            extensionToContentTypeMap.put("cdf", "application/x-netcdf");
        }

        if (extensionToContentTypeMap.containsKey("pgn")) {
            throw new IllegalStateException("pgn already exists");
        } else {
            // "pgn" resolves to "application/x-chess-pgn" with public.data.
            extensionToContentTypeMap.put("pgn", "application/x-chess-pgn");
        }

        if (extensionToContentTypeMap.containsKey("ustar")) {
            throw new IllegalStateException("ustar already exists");
        } else {
            // "ustar" maps to "application/x-ustar".
            extensionToContentTypeMap.put("ustar", "application/x-ustar");
        }

        if (extensionToContentTypeMap.containsKey("mxu")) {
            throw new IllegalStateException("mxu already exists");
        } else {
            // "mxu" resolves to a video content type with no UTI entry.
            extensionToContentTypeMap.put("mxu", "video/vnd.mpegurl");
        }

        if (extensionToContentTypeMap.containsKey("etx")) {
            throw new IllegalStateException("etx already exists");
        } else {
            // "etx" maps to "text/x-setext".
            extensionToContentTypeMap.put("etx", "text/x-setext");
        }

        if (extensionToContentTypeMap.containsKey("swf")) {
            throw new IllegalStateException("swf already exists");
        } else {
            // "swf" resolves to its content type and the default UTI.
            extensionToContentTypeMap.put("swf", "application/x-shockwave-flash");
        }

        if (extensionToContentTypeMap.containsKey("xfd")) {
            throw new IllegalStateException("xfd already exists");
        } else {
            // "xfd" maps to "application/vnd.adobe.xfd+xml".
            extensionToContentTypeMap.put("xfd", "application/vnd.adobe.xfd+xml");
        }

        if (extensionToContentTypeMap.containsKey("ief")) {
            throw new IllegalStateException("ief already exists");
        } else {
            // "ief" maps to "image/ief" and then public.data.
            extensionToContentTypeMap.put("ief", "image/ief");
        }

        if (extensionToContentTypeMap.containsKey("pbm")) {
            throw new IllegalStateException("pbm already exists");
        } else {
            // "pbm" rounds out the portable-image family; the result is
            // ("image/x-portable-bitmap", "public.data").
            extensionToContentTypeMap.put("pbm", "image/x-portable-bitmap");
        }

        if (extensionToContentTypeMap.containsKey("targa")) {
            throw new IllegalStateException("targa already exists");
        } else {
            // Trace: typeInfoForExt("targa") gives "image/x-targa". The content table's targa
            // aliases are "image/targa", "image/tga" and "application/tga", none equal to this
            // string, so the UTI is public.data.
            extensionToContentTypeMap.put("targa", "image/x-targa");
        }

        if (extensionToContentTypeMap.containsKey("sv4cpio")) {
            throw new IllegalStateException("sv4cpio already exists");
        } else {
            // "sv4cpio" maps to "application/x-sv4cpio".
            extensionToContentTypeMap.put("sv4cpio", "application/x-sv4cpio");
        }

        if (extensionToContentTypeMap.containsKey("css")) {
            throw new IllegalStateException("css already exists");
        } else {
            // Trace: typeInfoForExt("css") gives "text/css", which maps to "public.css". This is
            // one of the extensions whose two routes agree.
            extensionToContentTypeMap.put("css", "text/css");
        }

        if (extensionToContentTypeMap.containsKey("xwd")) {
            throw new IllegalStateException("xwd already exists");
        } else {
            // "xwd" resolves to "image/x-xwindowdump" with public.data.
            extensionToContentTypeMap.put("xwd", "image/x-xwindowdump");
        }

        if (extensionToContentTypeMap.containsKey("tex")) {
            throw new IllegalStateException("tex already exists");
        } else {
            // "tex" maps to "application/x-tex".
            extensionToContentTypeMap.put("tex", "application/x-tex");
        }

        if (extensionToContentTypeMap.containsKey("shar")) {
            throw new IllegalStateException("shar already exists");
        } else {
            // "shar" maps to "application/x-shar".
            extensionToContentTypeMap.put("shar", "application/x-shar");
        }

        if (extensionToContentTypeMap.containsKey("doc")) {
            throw new IllegalStateException("doc already exists");
        } else {
            // Trace: typeInfoForExt("doc") gives "application/msword", which has no UTI key, so
            // the pair is ("application/msword", "public.data").
            extensionToContentTypeMap.put("doc", "application/msword");
        }

        if (extensionToContentTypeMap.containsKey("wmls")) {
            throw new IllegalStateException("wmls already exists");
        } else {
            // "wmls" maps to "text/vnd.wap.wmlscript".
            extensionToContentTypeMap.put("wmls", "text/vnd.wap.wmlscript");
        }

        if (extensionToContentTypeMap.containsKey("torrent")) {
            throw new IllegalStateException("torrent already exists");
        } else {
            // "torrent" resolves to "application/x-bittorrent" and the default UTI.
            extensionToContentTypeMap.put("torrent", "application/x-bittorrent");
        }

        if (extensionToContentTypeMap.containsKey("txt")) {
            throw new IllegalStateException("txt already exists");
        } else {
            // Trace: typeInfoForExt("txt") gives "text/plain". The content table holds only
            // charset-qualified forms of text/plain, so the bare string misses and the pair is
            // ("text/plain", "public.data").
            extensionToContentTypeMap.put("txt", "text/plain");
        }

        if (extensionToContentTypeMap.containsKey("asc")) {
            throw new IllegalStateException("asc already exists");
        } else {
            // "asc" shares "text/plain" with "txt" and resolves the same way.
            extensionToContentTypeMap.put("asc", "text/plain");
        }

        if (extensionToContentTypeMap.containsKey("sh")) {
            throw new IllegalStateException("sh already exists");
        } else {
            // "sh" maps to "application/x-sh", which has no UTI key, so the script identifier
            // stored under "sh" in the extension-to-UTI table is not what typeInfoForExt returns.
            extensionToContentTypeMap.put("sh", "application/x-sh");
        }

        if (extensionToContentTypeMap.containsKey("dvi")) {
            throw new IllegalStateException("dvi already exists");
        } else {
            // "dvi" maps to "application/x-dvi".
            extensionToContentTypeMap.put("dvi", "application/x-dvi");
        }

        if (extensionToContentTypeMap.containsKey("wmd")) {
            throw new IllegalStateException("wmd already exists");
        } else {
            // Last extension-to-content-type entry. The overrides after the block can still add or
            // replace keys in this table, and they bypass the duplicate guard.
            extensionToContentTypeMap.put("wmd", "application/x-ms-wmd");
        }

        // The octet-stream type is mapped to the same value as DEFAULT_UTI. An extension listed
        // with octet-stream therefore ends in public.data through a table hit rather than through
        // the getOrDefault fallback.
        contentTypeToUTIMap.put("application/octet-stream", "public.data");
        // First extension-to-UTI entry. From here on the guard checks extensionToUTIMap only, so
        // keys already used in the content-type table (such as "txt", "gz" or "mp3") do not
        // trigger it.
        if (extensionToUTIMap.containsKey("csstore")) {
            throw new IllegalStateException("csstore already exists");
        } else {
            extensionToUTIMap.put("csstore", "com.apple.csstore");
        }

        if (extensionToUTIMap.containsKey("abc")) {
            throw new IllegalStateException("abc already exists");
        } else {
            // "abc" is a literal extension key.
            extensionToUTIMap.put("abc", "public.alembic");
        }

        if (extensionToUTIMap.containsKey("obj")) {
            throw new IllegalStateException("obj already exists");
        } else {
            extensionToUTIMap.put("obj", "public.geometry-definition-format");
        }

        if (extensionToUTIMap.containsKey("stl")) {
            throw new IllegalStateException("stl already exists");
        } else {
            extensionToUTIMap.put("stl", "public.standard-tesselated-geometry-format");
        }

        if (extensionToUTIMap.containsKey("ply")) {
            throw new IllegalStateException("ply already exists");
        } else {
            extensionToUTIMap.put("ply", "public.polygon-file-format");
        }

        if (extensionToUTIMap.containsKey("usd")) {
            throw new IllegalStateException("usd already exists");
        } else {
            // "usd" and "usdz" are distinct keys; exact matching never treats one as a prefix of
            // the other.
            extensionToUTIMap.put("usd", "com.pixar.universal-scene-description");
        }

        if (extensionToUTIMap.containsKey("usdz")) {
            throw new IllegalStateException("usdz already exists");
        } else {
            extensionToUTIMap.put("usdz", "com.pixar.universal-scene-description-mobile");
        }

        if (extensionToUTIMap.containsKey("scn")) {
            throw new IllegalStateException("scn already exists");
        } else {
            // "scn" is a literal key in this table.
            extensionToUTIMap.put("scn", "com.apple.scenekit.scene");
        }

        // A content-type alias placed beside the extension with the same UTI. Its position in the
        // block has no effect on lookups, since each put targets a different map.
        contentTypeToUTIMap.put("text/x-vcalendar", "com.apple.ical.vcs");
        if (extensionToUTIMap.containsKey("vcs")) {
            throw new IllegalStateException("vcs already exists");
        } else {
            extensionToUTIMap.put("vcs", "com.apple.ical.vcs");
        }

        // "text/calendar" and the extension "ics" both map to one UTI value.
        contentTypeToUTIMap.put("text/calendar", "com.apple.ical.ics");
        if (extensionToUTIMap.containsKey("ics")) {
            throw new IllegalStateException("ics already exists");
        } else {
            extensionToUTIMap.put("ics", "com.apple.ical.ics");
        }

        // This and the next two lines register three content-type aliases for one UTI; a lookup
        // for any of the three strings returns "public.vcard".
        contentTypeToUTIMap.put("text/vcard", "public.vcard");
        contentTypeToUTIMap.put("text/directory", "public.vcard");
        contentTypeToUTIMap.put("text/x-vcard", "public.vcard");
        if (extensionToUTIMap.containsKey("vcf")) {
            throw new IllegalStateException("vcf already exists");
        } else {
            // "vcf" gets the same UTI as the three vcard content-type aliases above.
            extensionToUTIMap.put("vcf", "public.vcard");
        }

        if (extensionToUTIMap.containsKey("shazamsignature")) {
            throw new IllegalStateException("shazamsignature already exists");
        } else {
            // A long extension key; keys have no length limit, and matching is still exact.
            extensionToUTIMap.put("shazamsignature", "com.apple.shazamsignature");
        }

        if (extensionToUTIMap.containsKey("shazamcatalog")) {
            throw new IllegalStateException("shazamcatalog already exists");
        } else {
            extensionToUTIMap.put("shazamcatalog", "com.apple.shazamcatalog");
        }

        if (extensionToUTIMap.containsKey("txt")) {
            throw new IllegalStateException("txt already exists");
        } else {
            // "txt" was already a key in the extension-to-content-type table. No exception is
            // thrown, because this check reads extensionToUTIMap, where "txt" is new.
            extensionToUTIMap.put("txt", "public.plain-text");
        }

        // The charset-qualified content types are matched literally: "text/plain;charset=utf-8"
        // hits, but "text/plain; charset=utf-8" with a space or "charset=UTF-8" in upper case
        // misses and falls back to DEFAULT_UTI.
        contentTypeToUTIMap.put("text/plain;charset=utf-8", "public.utf8-plain-text");
        // The quoted form is a separate key because no normalization of parameters is done
        // anywhere.
        contentTypeToUTIMap.put("text/plain;charset=\"utf-8\"", "public.utf8-plain-text");
        // UTF-16 variants map to a separate UTI from UTF-8.
        contentTypeToUTIMap.put("text/plain;charset=utf-16", "public.utf16-plain-text");
        contentTypeToUTIMap.put("text/plain;charset=\"utf-16\"", "public.utf16-plain-text");
        // Mixed-case key. HashMap matching is case-sensitive, so only the exact string
        // "shutdownStall" finds it; "shutdownstall" does not.
        if (extensionToUTIMap.containsKey("shutdownStall")) {
            throw new IllegalStateException("shutdownStall already exists");
        } else {
            extensionToUTIMap.put("shutdownStall", "com.apple.shutdownStall");
        }

        // "gpuRestart" is another mixed-case key that must be matched with the same
        // capitalization.
        if (extensionToUTIMap.containsKey("gpuRestart")) {
            throw new IllegalStateException("gpuRestart already exists");
        } else {
            extensionToUTIMap.put("gpuRestart", "com.apple.gpuRestart");
        }

        if (extensionToUTIMap.containsKey("crash")) {
            throw new IllegalStateException("crash already exists");
        } else {
            // Report-style extensions such as "crash", "hang", "spin" and "panic" each map to a
            // distinct identifier.
            extensionToUTIMap.put("crash", "com.apple.crashreport");
        }

        if (extensionToUTIMap.containsKey("hang")) {
            throw new IllegalStateException("hang already exists");
        } else {
            extensionToUTIMap.put("hang", "com.apple.hangreport");
        }

        if (extensionToUTIMap.containsKey("spin")) {
            throw new IllegalStateException("spin already exists");
        } else {
            extensionToUTIMap.put("spin", "com.apple.spinreport");
        }

        if (extensionToUTIMap.containsKey("panic")) {
            throw new IllegalStateException("panic already exists");
        } else {
            extensionToUTIMap.put("panic", "com.apple.panicreport");
        }

        if (extensionToUTIMap.containsKey("ktrace")) {
            throw new IllegalStateException("ktrace already exists");
        } else {
            extensionToUTIMap.put("ktrace", "com.apple.ktrace");
        }

        if (extensionToUTIMap.containsKey("icloud")) {
            throw new IllegalStateException("icloud already exists");
        } else {
            // "icloud" is a plain lower-case key.
            extensionToUTIMap.put("icloud", "com.apple.icloud-file-fault");
        }

        // Mixed-case key; the capital C is part of the key.
        if (extensionToUTIMap.containsKey("sndClipping")) {
            throw new IllegalStateException("sndClipping already exists");
        } else {
            extensionToUTIMap.put("sndClipping", "com.apple.finder.sound-clipping");
        }

        // "textclipping" is all lower case, unlike the sound clipping key above, so callers must
        // follow each key's own casing.
        if (extensionToUTIMap.containsKey("textclipping")) {
            throw new IllegalStateException("textclipping already exists");
        } else {
            extensionToUTIMap.put("textclipping", "com.apple.finder.textclipping");
        }

        if (extensionToUTIMap.containsKey("pictclipping")) {
            throw new IllegalStateException("pictclipping already exists");
        } else {
            extensionToUTIMap.put("pictclipping", "com.apple.finder.pictclipping");
        }

        // Content-type alias for the gnu tar archive; it is put unconditionally.
        contentTypeToUTIMap.put("application/x-gtar", "org.gnu.gnu-tar-archive");
        if (extensionToUTIMap.containsKey("gtar")) {
            throw new IllegalStateException("gtar already exists");
        } else {
            extensionToUTIMap.put("gtar", "org.gnu.gnu-tar-archive");
        }

        // Two content-type aliases share the public tar identifier with the extension "tar".
        contentTypeToUTIMap.put("application/x-tar", "public.tar-archive");
        contentTypeToUTIMap.put("application/tar", "public.tar-archive");
        if (extensionToUTIMap.containsKey("tar")) {
            throw new IllegalStateException("tar already exists");
        } else {
            extensionToUTIMap.put("tar", "public.tar-archive");
        }

        // "application/x-gzip" is the content type that "gz", "tgz" and "cpgz" resolve to, so this
        // put decides the UTI that typeInfoForExt returns for all three.
        contentTypeToUTIMap.put("application/x-gzip", "org.gnu.gnu-zip-archive");
        // The alias without "x-" maps to the same identifier. No extension in the content-type
        // table uses it.
        contentTypeToUTIMap.put("application/gzip", "org.gnu.gnu-zip-archive");
        if (extensionToUTIMap.containsKey("gz")) {
            throw new IllegalStateException("gz already exists");
        } else {
            extensionToUTIMap.put("gz", "org.gnu.gnu-zip-archive");
        }

        if (extensionToUTIMap.containsKey("tgz")) {
            throw new IllegalStateException("tgz already exists");
        } else {
            // "tgz" is stored here with the gnu-zip-tar identifier, which differs from what its
            // content type leads to through typeInfoForExt.
            extensionToUTIMap.put("tgz", "org.gnu.gnu-zip-tar-archive");
        }

        // Five bzip content-type aliases follow, all mapping to "public.bzip2-archive".
        contentTypeToUTIMap.put("application/x-bzip2", "public.bzip2-archive");
        contentTypeToUTIMap.put("application/x-bzip", "public.bzip2-archive");
        contentTypeToUTIMap.put("application/bzip2", "public.bzip2-archive");
        contentTypeToUTIMap.put("application/bzip", "public.bzip2-archive");
        contentTypeToUTIMap.put("application/x-bz2", "public.bzip2-archive");
        if (extensionToUTIMap.containsKey("bz2")) {
            throw new IllegalStateException("bz2 already exists");
        } else {
            extensionToUTIMap.put("bz2", "public.bzip2-archive");
        }

        if (extensionToUTIMap.containsKey("tbz2")) {
            throw new IllegalStateException("tbz2 already exists");
        } else {
            // "tbz2" is a distinct key from "bz2".
            extensionToUTIMap.put("tbz2", "public.tar-bzip2-archive");
        }

        // Binhex and macbinary aliases are put here; none of them pairs with an extension key in
        // this block.
        contentTypeToUTIMap.put("application/mac-binhex40", "com.apple.binhex-archive");
        contentTypeToUTIMap.put("application/mac-binhex", "com.apple.binhex-archive");
        contentTypeToUTIMap.put("application/binhex", "com.apple.binhex-archive");
        contentTypeToUTIMap.put("application/macbinary", "com.apple.macbinary-archive");
        contentTypeToUTIMap.put("application/x-macbinary", "com.apple.macbinary-archive");
        // "as" is a two-letter extension key in this table.
        if (extensionToUTIMap.containsKey("as")) {
            throw new IllegalStateException("as already exists");
        } else {
            extensionToUTIMap.put("as", "com.apple.applesingle-archive");
        }

        // The uuencode content type and the extension "uu" share one UTI.
        contentTypeToUTIMap.put("text/x-uuencode", "public.uuencoded-archive");
        if (extensionToUTIMap.containsKey("uu")) {
            throw new IllegalStateException("uu already exists");
        } else {
            extensionToUTIMap.put("uu", "public.uuencoded-archive");
        }

        contentTypeToUTIMap.put("application/x-compress", "public.z-archive");
        if (extensionToUTIMap.containsKey("z")) {
            throw new IllegalStateException("z already exists");
        } else {
            // The key is lower-case "z". Upper-case "Z" would be a separate key and is absent.
            extensionToUTIMap.put("z", "public.z-archive");
        }

        if (extensionToUTIMap.containsKey("cpio")) {
            throw new IllegalStateException("cpio already exists");
        } else {
            // "cpio" is present in both extension tables with unrelated value types, which the
            // separate guards allow.
            extensionToUTIMap.put("cpio", "public.cpio-archive");
        }

        // Two zip content-type aliases. The extension entry after them is "pkg", not "zip".
        contentTypeToUTIMap.put("application/zip", "public.zip-archive");
        contentTypeToUTIMap.put("application/x-zip-compressed", "public.zip-archive");
        if (extensionToUTIMap.containsKey("pkg")) {
            throw new IllegalStateException("pkg already exists");
        } else {
            // "pkg" maps to an installer-package identifier.
            extensionToUTIMap.put("pkg", "com.apple.installer-package-archive");
        }

        if (extensionToUTIMap.containsKey("aar")) {
            throw new IllegalStateException("aar already exists");
        } else {
            // "aar" and "aea" are separate keys.
            extensionToUTIMap.put("aar", "com.apple.archive");
        }

        if (extensionToUTIMap.containsKey("aea")) {
            throw new IllegalStateException("aea already exists");
        } else {
            extensionToUTIMap.put("aea", "com.apple.encrypted-archive");
        }

        if (extensionToUTIMap.containsKey("webloc")) {
            throw new IllegalStateException("webloc already exists");
        } else {
            // Start of several location-file extensions; each key ends in "loc" and each is
            // distinct.
            extensionToUTIMap.put("webloc", "com.apple.web-internet-location");
        }

        if (extensionToUTIMap.containsKey("vncloc")) {
            throw new IllegalStateException("vncloc already exists");
        } else {
            extensionToUTIMap.put("vncloc", "com.apple.vnc-internet-location");
        }

        if (extensionToUTIMap.containsKey("mailloc")) {
            throw new IllegalStateException("mailloc already exists");
        } else {
            extensionToUTIMap.put("mailloc", "com.apple.mail-internet-location");
        }

        if (extensionToUTIMap.containsKey("afploc")) {
            throw new IllegalStateException("afploc already exists");
        } else {
            extensionToUTIMap.put("afploc", "com.apple.afp-internet-location");
        }

        if (extensionToUTIMap.containsKey("fileloc")) {
            throw new IllegalStateException("fileloc already exists");
        } else {
            extensionToUTIMap.put("fileloc", "com.apple.file-internet-location");
        }

        if (extensionToUTIMap.containsKey("ftploc")) {
            throw new IllegalStateException("ftploc already exists");
        } else {
            extensionToUTIMap.put("ftploc", "com.apple.ftp-internet-location");
        }

        if (extensionToUTIMap.containsKey("newsloc")) {
            throw new IllegalStateException("newsloc already exists");
        } else {
            extensionToUTIMap.put("newsloc", "com.apple.news-internet-location");
        }

        if (extensionToUTIMap.containsKey("inetloc")) {
            throw new IllegalStateException("inetloc already exists");
        } else {
            extensionToUTIMap.put("inetloc", "com.apple.generic-internet-location");
        }

        if (extensionToUTIMap.containsKey("url")) {
            throw new IllegalStateException("url already exists");
        } else {
            // "url" is a literal extension key.
            extensionToUTIMap.put("url", "com.microsoft.internet-shortcut");
        }

        // Two content-type aliases for comma-separated values, matched exactly.
        contentTypeToUTIMap.put("text/csv", "public.comma-separated-values-text");
        contentTypeToUTIMap.put("text/comma-separated-values", "public.comma-separated-values-text");
        if (extensionToUTIMap.containsKey("csv")) {
            throw new IllegalStateException("csv already exists");
        } else {
            // "csv" is in this table only. typeInfoForExt("csv") finds no content-type entry and
            // returns the default pair.
            extensionToUTIMap.put("csv", "public.comma-separated-values-text");
        }

        // The tab-separated content type and "tsv" share one UTI.
        contentTypeToUTIMap.put("text/tab-separated-values", "public.tab-separated-values-text");
        if (extensionToUTIMap.containsKey("tsv")) {
            throw new IllegalStateException("tsv already exists");
        } else {
            extensionToUTIMap.put("tsv", "public.tab-separated-values-text");
        }

        if (extensionToUTIMap.containsKey("html")) {
            throw new IllegalStateException("html already exists");
        } else {
            // "html" is already a key in the extension-to-content-type table; this guard checks
            // only extensionToUTIMap, so it passes.
            extensionToUTIMap.put("html", "public.html");
        }

        // These two puts supply the UTI that "xml" and "xsl" reach through typeInfoForExt:
        // "application/xml" and "text/xml" both map to "public.xml".
        contentTypeToUTIMap.put("application/xml", "public.xml");
        contentTypeToUTIMap.put("text/xml", "public.xml");
        if (extensionToUTIMap.containsKey("xhtml")) {
            throw new IllegalStateException("xhtml already exists");
        } else {
            // "xhtml" is in this table only.
            extensionToUTIMap.put("xhtml", "public.xhtml");
        }

        // The RSS content type and the "rss" extension share one identifier.
        contentTypeToUTIMap.put("application/rss+xml", "public.rss");
        if (extensionToUTIMap.containsKey("rss")) {
            throw new IllegalStateException("rss already exists");
        } else {
            extensionToUTIMap.put("rss", "public.rss");
        }

        // "text/css" is the content type "css" resolves to, so typeInfoForExt("css") ends here at
        // "public.css".
        contentTypeToUTIMap.put("text/css", "public.css");
        if (extensionToUTIMap.containsKey("css")) {
            throw new IllegalStateException("css already exists");
        } else {
            // "css" in this table holds the same UTI that the content-type route reaches.
            extensionToUTIMap.put("css", "public.css");
        }

        if (extensionToUTIMap.containsKey("patch")) {
            throw new IllegalStateException("patch already exists");
        } else {
            // "patch" is in this table only.
            extensionToUTIMap.put("patch", "public.patch-file");
        }

        // "application/json" maps to "public.json". Since "json" has no extension-to-content-type
        // entry, typeInfoForExt("json") returns the default pair, not this value.
        contentTypeToUTIMap.put("application/json", "public.json");
        if (extensionToUTIMap.containsKey("json")) {
            throw new IllegalStateException("json already exists");
        } else {
            extensionToUTIMap.put("json", "public.json");
        }

        // NDJSON content type; matched exactly, including the "x-" prefix.
        contentTypeToUTIMap.put("application/x-ndjson", "public.ndjson");
        if (extensionToUTIMap.containsKey("ndjson")) {
            throw new IllegalStateException("ndjson already exists");
        } else {
            extensionToUTIMap.put("ndjson", "public.ndjson");
        }

        // The YAML content type is registered; the extension key used below is "yml".
        contentTypeToUTIMap.put("application/x-yaml", "public.yaml");
        if (extensionToUTIMap.containsKey("yml")) {
            throw new IllegalStateException("yml already exists");
        } else {
            // Only "yml" is a key; "yaml" is absent from this table.
            extensionToUTIMap.put("yml", "public.yaml");
        }

        if (extensionToUTIMap.containsKey("scc")) {
            throw new IllegalStateException("scc already exists");
        } else {
            extensionToUTIMap.put("scc", "com.scenarist.closed-caption");
        }

        contentTypeToUTIMap.put("text/vtt", "org.w3.webvtt");
        if (extensionToUTIMap.containsKey("vtt")) {
            throw new IllegalStateException("vtt already exists");
        } else {
            // The VTT content type and extension share one identifier.
            extensionToUTIMap.put("vtt", "org.w3.webvtt");
        }

        if (extensionToUTIMap.containsKey("plist")) {
            throw new IllegalStateException("plist already exists");
        } else {
            extensionToUTIMap.put("plist", "com.apple.property-list");
        }

        if (extensionToUTIMap.containsKey("cp")) {
            throw new IllegalStateException("cp already exists");
        } else {
            // "cp" is a two-letter key; "cpp" is absent.
            extensionToUTIMap.put("cp", "public.c-plus-plus-source");
        }

        if (extensionToUTIMap.containsKey("ii")) {
            throw new IllegalStateException("ii already exists");
        } else {
            // "ii" maps to a preprocessed-source identifier, with the dot in the value kept
            // literally.
            extensionToUTIMap.put("ii", "public.c-plus-plus-source.preprocessed");
        }

        if (extensionToUTIMap.containsKey("hh")) {
            throw new IllegalStateException("hh already exists");
        } else {
            extensionToUTIMap.put("hh", "public.c-plus-plus-header");
        }

        if (extensionToUTIMap.containsKey("inl")) {
            throw new IllegalStateException("inl already exists");
        } else {
            extensionToUTIMap.put("inl", "public.c-plus-plus-inline-header");
        }

        if (extensionToUTIMap.containsKey("swift")) {
            throw new IllegalStateException("swift already exists");
        } else {
            extensionToUTIMap.put("swift", "public.swift-source");
        }

        if (extensionToUTIMap.containsKey("java")) {
            throw new IllegalStateException("java already exists");
        } else {
            // "java" maps to a source identifier.
            extensionToUTIMap.put("java", "com.sun.java-source");
        }

        if (extensionToUTIMap.containsKey("s")) {
            throw new IllegalStateException("s already exists");
        } else {
            // Single-letter keys such as "s", "r", "l", "y" and "f" each need an exact
            // one-character match.
            extensionToUTIMap.put("s", "public.assembly-source");
        }

        if (extensionToUTIMap.containsKey("r")) {
            throw new IllegalStateException("r already exists");
        } else {
            extensionToUTIMap.put("r", "com.apple.rez-source");
        }

        if (extensionToUTIMap.containsKey("l")) {
            throw new IllegalStateException("l already exists");
        } else {
            // "l" is one of the single-letter keys.
            extensionToUTIMap.put("l", "public.lex-source");
        }

        if (extensionToUTIMap.containsKey("y")) {
            throw new IllegalStateException("y already exists");
        } else {
            // "y" is another single-letter key.
            extensionToUTIMap.put("y", "public.yacc-source");
        }

        if (extensionToUTIMap.containsKey("defs")) {
            throw new IllegalStateException("defs already exists");
        } else {
            // "defs" is a four-letter key.
            extensionToUTIMap.put("defs", "public.mig-source");
        }

        if (extensionToUTIMap.containsKey("exp")) {
            throw new IllegalStateException("exp already exists");
        } else {
            // "exp" maps to a symbol-export identifier.
            extensionToUTIMap.put("exp", "com.apple.symbol-export");
        }

        if (extensionToUTIMap.containsKey("f")) {
            throw new IllegalStateException("f already exists");
        } else {
            // "f" is distinct from "f77", "f90" and "f95" below; no prefix matching is done.
            extensionToUTIMap.put("f", "public.fortran-source");
        }

        if (extensionToUTIMap.containsKey("f77")) {
            throw new IllegalStateException("f77 already exists");
        } else {
            extensionToUTIMap.put("f77", "public.fortran-77-source");
        }

        if (extensionToUTIMap.containsKey("f90")) {
            throw new IllegalStateException("f90 already exists");
        } else {
            extensionToUTIMap.put("f90", "public.fortran-90-source");
        }

        if (extensionToUTIMap.containsKey("f95")) {
            throw new IllegalStateException("f95 already exists");
        } else {
            // The Fortran variants are separate keys with separate identifiers.
            extensionToUTIMap.put("f95", "public.fortran-95-source");
        }

        if (extensionToUTIMap.containsKey("pas")) {
            throw new IllegalStateException("pas already exists");
        } else {
            extensionToUTIMap.put("pas", "public.pascal-source");
        }

        if (extensionToUTIMap.containsKey("ada")) {
            throw new IllegalStateException("ada already exists");
        } else {
            extensionToUTIMap.put("ada", "public.ada-source");
        }

        if (extensionToUTIMap.containsKey("dlyan")) {
            throw new IllegalStateException("dlyan already exists");
        } else {
            // The key is spelled "dlyan" and must be matched exactly as written.
            extensionToUTIMap.put("dlyan", "public.dylan-source");
        }

        // The javascript content type and "js" share one identifier.
        contentTypeToUTIMap.put("text/javascript", "com.netscape.javascript-source");
        if (extensionToUTIMap.containsKey("js")) {
            throw new IllegalStateException("js already exists");
        } else {
            extensionToUTIMap.put("js", "com.netscape.javascript-source");
        }

        if (extensionToUTIMap.containsKey("dsym")) {
            throw new IllegalStateException("dsym already exists");
        } else {
            // "dsym" maps to a debug-symbol identifier.
            extensionToUTIMap.put("dsym", "com.apple.xcode.dsym");
        }

        if (extensionToUTIMap.containsKey("sh")) {
            throw new IllegalStateException("sh already exists");
        } else {
            // "sh" was already added to the extension-to-content-type table; this guard checks
            // only extensionToUTIMap, so no exception.
            extensionToUTIMap.put("sh", "public.shell-script");
        }

        if (extensionToUTIMap.containsKey("bash")) {
            throw new IllegalStateException("bash already exists");
        } else {
            extensionToUTIMap.put("bash", "public.bash-script");
        }

        if (extensionToUTIMap.containsKey("csh")) {
            throw new IllegalStateException("csh already exists");
        } else {
            // "csh" likewise appears in both extension tables.
            extensionToUTIMap.put("csh", "public.csh-script");
        }

        if (extensionToUTIMap.containsKey("ksh")) {
            throw new IllegalStateException("ksh already exists");
        } else {
            extensionToUTIMap.put("ksh", "public.ksh-script");
        }

        if (extensionToUTIMap.containsKey("tcsh")) {
            throw new IllegalStateException("tcsh already exists");
        } else {
            extensionToUTIMap.put("tcsh", "public.tcsh-script");
        }

        if (extensionToUTIMap.containsKey("zsh")) {
            throw new IllegalStateException("zsh already exists");
        } else {
            extensionToUTIMap.put("zsh", "public.zsh-script");
        }

        // Each script family registers its content-type alias first and its extension second. The
        // order within a pair has no effect on lookups, because the two puts target different
        // maps.
        contentTypeToUTIMap.put("text/x-perl-script", "public.perl-script");
        if (extensionToUTIMap.containsKey("pl")) {
            throw new IllegalStateException("pl already exists");
        } else {
            extensionToUTIMap.put("pl", "public.perl-script");
        }

        contentTypeToUTIMap.put("text/x-python-script", "public.python-script");
        if (extensionToUTIMap.containsKey("py")) {
            throw new IllegalStateException("py already exists");
        } else {
            extensionToUTIMap.put("py", "public.python-script");
        }

        contentTypeToUTIMap.put("text/x-ruby-script", "public.ruby-script");
        if (extensionToUTIMap.containsKey("rb")) {
            throw new IllegalStateException("rb already exists");
        } else {
            extensionToUTIMap.put("rb", "public.ruby-script");
        }

        // Three PHP content-type aliases, each an exact key.
        contentTypeToUTIMap.put("text/php", "public.php-script");
        contentTypeToUTIMap.put("text/x-php-script", "public.php-script");
        contentTypeToUTIMap.put("application/php", "public.php-script");
        if (extensionToUTIMap.containsKey("php")) {
            throw new IllegalStateException("php already exists");
        } else {
            extensionToUTIMap.put("php", "public.php-script");
        }

        // Two JNLP content-type aliases; the extension entry that follows is "make", not a JNLP
        // extension.
        contentTypeToUTIMap.put("application/x-java-jnlp-file", "com.sun.java-web-start");
        contentTypeToUTIMap.put("application/jnlp", "com.sun.java-web-start");
        if (extensionToUTIMap.containsKey("make")) {
            throw new IllegalStateException("make already exists");
        } else {
            extensionToUTIMap.put("make", "public.make-source");
        }

        if (extensionToUTIMap.containsKey("pvt")) {
            throw new IllegalStateException("pvt already exists");
        } else {
            extensionToUTIMap.put("pvt", "com.apple.private.live-photo-bundle");
        }

        // "image/jpeg" and "image/jpg" are put here and put again by the overrides after the
        // block, with the same UTI both times, so the second puts leave the table unchanged.
        contentTypeToUTIMap.put("image/jpeg", "public.jpeg");
        contentTypeToUTIMap.put("image/jpg", "public.jpeg");
        if (extensionToUTIMap.containsKey("jpeg")) {
            throw new IllegalStateException("jpeg already exists");
        } else {
            // "jpeg" is a key in this table; "jpg" is absent here.
            extensionToUTIMap.put("jpeg", "public.jpeg");
        }

        if (extensionToUTIMap.containsKey("jp2")) {
            throw new IllegalStateException("jp2 already exists");
        } else {
            // "jp2" is a separate key from "jpeg".
            extensionToUTIMap.put("jp2", "public.jpeg-2000");
        }

        if (extensionToUTIMap.containsKey("tiff")) {
            throw new IllegalStateException("tiff already exists");
        } else {
            // Only "tiff" is a key; "tif" is absent.
            extensionToUTIMap.put("tiff", "public.tiff");
        }

        // Three PICT content-type aliases share one identifier.
        contentTypeToUTIMap.put("image/pict", "com.apple.pict");
        contentTypeToUTIMap.put("image/x-pict", "com.apple.pict");
        contentTypeToUTIMap.put("image/x-macpict", "com.apple.pict");
        if (extensionToUTIMap.containsKey("pict")) {
            throw new IllegalStateException("pict already exists");
        } else {
            extensionToUTIMap.put("pict", "com.apple.pict");
        }

        if (extensionToUTIMap.containsKey("pntg")) {
            throw new IllegalStateException("pntg already exists");
        } else {
            // "pntg" is also in the extension-to-content-type table, where it leads to public.data
            // through typeInfoForExt.
            extensionToUTIMap.put("pntg", "com.apple.macpaint-image");
        }

        // The SVG content type includes a "+xml" suffix and must match exactly.
        contentTypeToUTIMap.put("image/svg+xml", "public.svg-image");
        if (extensionToUTIMap.containsKey("svg")) {
            throw new IllegalStateException("svg already exists");
        } else {
            extensionToUTIMap.put("svg", "public.svg-image");
        }

        if (extensionToUTIMap.containsKey("qtif")) {
            throw new IllegalStateException("qtif already exists");
        } else {
            extensionToUTIMap.put("qtif", "com.apple.quicktime-image");
        }

        if (extensionToUTIMap.containsKey("mnc")) {
            throw new IllegalStateException("mnc already exists");
        } else {
            extensionToUTIMap.put("mnc", "ca.mcgill.mni.bic.mnc");
        }

        // The DICOM content type and "dcm" share one identifier.
        contentTypeToUTIMap.put("application/dicom", "org.nema.dicom");
        if (extensionToUTIMap.containsKey("dcm")) {
            throw new IllegalStateException("dcm already exists");
        } else {
            extensionToUTIMap.put("dcm", "org.nema.dicom");
        }

        if (extensionToUTIMap.containsKey("nii")) {
            throw new IllegalStateException("nii already exists");
        } else {
            // "nii" maps to a NIfTI identifier.
            extensionToUTIMap.put("nii", "gov.nih.nifti-1");
        }

        if (extensionToUTIMap.containsKey("mov")) {
            throw new IllegalStateException("mov already exists");
        } else {
            // "mov" is in this table only; typeInfoForExt("mov") returns the default pair.
            extensionToUTIMap.put("mov", "com.apple.quicktime-movie");
        }

        // Four MPEG video content-type aliases follow, all mapping to "public.mpeg".
        contentTypeToUTIMap.put("video/mpeg", "public.mpeg");
        contentTypeToUTIMap.put("video/mpg", "public.mpeg");
        contentTypeToUTIMap.put("video/x-mpeg", "public.mpeg");
        contentTypeToUTIMap.put("video/x-mpg", "public.mpeg");
        if (extensionToUTIMap.containsKey("mpg")) {
            throw new IllegalStateException("mpg already exists");
        } else {
            // "mpg" is a key here; "mpeg" is absent from this table.
            extensionToUTIMap.put("mpg", "public.mpeg");
        }

        // Two MPEG-2 video aliases share the identifier stored for "m2v".
        contentTypeToUTIMap.put("video/mpeg2", "public.mpeg-2-video");
        contentTypeToUTIMap.put("video/mpeg2-video", "public.mpeg-2-video");
        if (extensionToUTIMap.containsKey("m2v")) {
            throw new IllegalStateException("m2v already exists");
        } else {
            extensionToUTIMap.put("m2v", "public.mpeg-2-video");
        }

        // "video/mp4" is the content type that "mp4" and "mpg4" reach, so typeInfoForExt returns
        // "public.mpeg-4" for both.
        contentTypeToUTIMap.put("video/mp4", "public.mpeg-4");
        contentTypeToUTIMap.put("video/mp4v-es", "public.mpeg-4");
        if (extensionToUTIMap.containsKey("mp4")) {
            throw new IllegalStateException("mp4 already exists");
        } else {
            extensionToUTIMap.put("mp4", "public.mpeg-4");
        }

        contentTypeToUTIMap.put("video/x-m4v", "com.apple.m4v-video");
        if (extensionToUTIMap.containsKey("m4v")) {
            throw new IllegalStateException("m4v already exists");
        } else {
            // "m4v" and its content type share one identifier.
            extensionToUTIMap.put("m4v", "com.apple.m4v-video");
        }

        contentTypeToUTIMap.put("video/x-dv", "public.dv-movie");
        if (extensionToUTIMap.containsKey("dv")) {
            throw new IllegalStateException("dv already exists");
        } else {
            extensionToUTIMap.put("dv", "public.dv-movie");
        }

        // Three AVI content-type aliases map to "public.avi".
        contentTypeToUTIMap.put("video/avi", "public.avi");
        contentTypeToUTIMap.put("video/msvideo", "public.avi");
        contentTypeToUTIMap.put("video/x-msvideo", "public.avi");
        if (extensionToUTIMap.containsKey("avi")) {
            throw new IllegalStateException("avi already exists");
        } else {
            extensionToUTIMap.put("avi", "public.avi");
        }

        // Video and audio 3GPP content types share one identifier.
        contentTypeToUTIMap.put("video/3gpp", "public.3gpp");
        contentTypeToUTIMap.put("audio/3gpp", "public.3gpp");
        if (extensionToUTIMap.containsKey("3gp")) {
            throw new IllegalStateException("3gp already exists");
        } else {
            extensionToUTIMap.put("3gp", "public.3gpp");
        }

        // The 3GPP2 aliases are separate keys from the 3GPP ones.
        contentTypeToUTIMap.put("video/3gpp2", "public.3gpp2");
        contentTypeToUTIMap.put("audio/3gpp2", "public.3gpp2");
        if (extensionToUTIMap.containsKey("3g2")) {
            throw new IllegalStateException("3g2 already exists");
        } else {
            extensionToUTIMap.put("3g2", "public.3gpp2");
        }

        contentTypeToUTIMap.put("video/flc", "public.flc-animation");
        if (extensionToUTIMap.containsKey("flc")) {
            throw new IllegalStateException("flc already exists");
        } else {
            extensionToUTIMap.put("flc", "public.flc-animation");
        }

        if (extensionToUTIMap.containsKey("ts")) {
            throw new IllegalStateException("ts already exists");
        } else {
            // "ts" maps to a transport-stream identifier.
            extensionToUTIMap.put("ts", "public.mpeg-2-transport-stream");
        }

        if (extensionToUTIMap.containsKey("avchd")) {
            throw new IllegalStateException("avchd already exists");
        } else {
            // "avchd" is in this table only.
            extensionToUTIMap.put("avchd", "public.avchd-collection");
        }

        if (extensionToUTIMap.containsKey("aupreset")) {
            throw new IllegalStateException("aupreset already exists");
        } else {
            extensionToUTIMap.put("aupreset", "com.apple.audio-unit-preset");
        }

        // Eight MP3 content-type aliases start here. "audio/mpeg" is the one that "mp2" and "mpga"
        // reach, and "audio/mp3" is the one the override gives "mp3"; both map to "public.mp3".
        contentTypeToUTIMap.put("audio/mpeg", "public.mp3");
        contentTypeToUTIMap.put("audio/mpeg3", "public.mp3");
        contentTypeToUTIMap.put("audio/mpg", "public.mp3");
        // "audio/mp3" is put again after publication with the same value, which leaves the entry
        // unchanged.
        contentTypeToUTIMap.put("audio/mp3", "public.mp3");
        contentTypeToUTIMap.put("audio/x-mpeg", "public.mp3");
        contentTypeToUTIMap.put("audio/x-mpeg3", "public.mp3");
        contentTypeToUTIMap.put("audio/x-mpg", "public.mp3");
        contentTypeToUTIMap.put("audio/x-mp3", "public.mp3");
        if (extensionToUTIMap.containsKey("mp3")) {
            throw new IllegalStateException("mp3 already exists");
        } else {
            extensionToUTIMap.put("mp3", "public.mp3");
        }

        // Three playlist content-type aliases share one identifier.
        contentTypeToUTIMap.put("audio/mpegurl", "public.m3u-playlist");
        contentTypeToUTIMap.put("application/vnd.apple.mpegurl", "public.m3u-playlist");
        contentTypeToUTIMap.put("audio/x-mpegurl", "public.m3u-playlist");
        if (extensionToUTIMap.containsKey("m3u")) {
            throw new IllegalStateException("m3u already exists");
        } else {
            extensionToUTIMap.put("m3u", "public.m3u-playlist");
        }

        // A playlist content type with no matching extension key in either extension table.
        contentTypeToUTIMap.put("audio/x-scpls", "public.pls-playlist");
        // Two MPEG-4 audio content types map to a public identifier, while "audio/x-m4a" maps to a
        // different one.
        contentTypeToUTIMap.put("audio/mp4", "public.mpeg-4-audio");
        contentTypeToUTIMap.put("audio/mp4a-latm", "public.mpeg-4-audio");
        contentTypeToUTIMap.put("audio/x-m4a", "com.apple.m4a-audio");
        if (extensionToUTIMap.containsKey("m4a")) {
            throw new IllegalStateException("m4a already exists");
        } else {
            extensionToUTIMap.put("m4a", "com.apple.m4a-audio");
        }

        if (extensionToUTIMap.containsKey("m4p")) {
            throw new IllegalStateException("m4p already exists");
        } else {
            // "m4p" in this table holds the protected-audio identifier; through typeInfoForExt
            // "m4p" instead yields public.data.
            extensionToUTIMap.put("m4p", "com.apple.protected-mpeg-4-audio");
        }

        if (extensionToUTIMap.containsKey("m4b")) {
            throw new IllegalStateException("m4b already exists");
        } else {
            // "m4b" is a separate key with its own identifier.
            extensionToUTIMap.put("m4b", "com.apple.protected-mpeg-4-audio-b");
        }

        if (extensionToUTIMap.containsKey("ul")) {
            throw new IllegalStateException("ul already exists");
        } else {
            extensionToUTIMap.put("ul", "public.ulaw-audio");
        }

        // "audio/basic" and "au" share one identifier.
        contentTypeToUTIMap.put("audio/basic", "public.au-audio");
        if (extensionToUTIMap.containsKey("au")) {
            throw new IllegalStateException("au already exists");
        } else {
            extensionToUTIMap.put("au", "public.au-audio");
        }

        if (extensionToUTIMap.containsKey("aifc")) {
            throw new IllegalStateException("aifc already exists");
        } else {
            // "aifc" is distinct from "aiff".
            extensionToUTIMap.put("aifc", "public.aifc-audio");
        }

        // "audio/x-aiff" is the content type "aiff" reaches, so typeInfoForExt("aiff") ends here
        // at "public.aiff-audio".
        contentTypeToUTIMap.put("audio/aiff", "public.aiff-audio");
        contentTypeToUTIMap.put("audio/x-aiff", "public.aiff-audio");
        if (extensionToUTIMap.containsKey("aiff")) {
            throw new IllegalStateException("aiff already exists");
        } else {
            extensionToUTIMap.put("aiff", "public.aiff-audio");
        }

        if (extensionToUTIMap.containsKey("cdda")) {
            throw new IllegalStateException("cdda already exists");
        } else {
            extensionToUTIMap.put("cdda", "public.cdda-audio");
        }

        // Two MIDI content-type aliases; the extension key is "midi", and "mid" is absent.
        contentTypeToUTIMap.put("audio/midi", "public.midi-audio");
        contentTypeToUTIMap.put("audio/x-midi", "public.midi-audio");
        if (extensionToUTIMap.containsKey("midi")) {
            throw new IllegalStateException("midi already exists");
        } else {
            extensionToUTIMap.put("midi", "public.midi-audio");
        }

        contentTypeToUTIMap.put("audio/dls", "public.downloadable-sound");
        if (extensionToUTIMap.containsKey("dls")) {
            throw new IllegalStateException("dls already exists");
        } else {
            extensionToUTIMap.put("dls", "public.downloadable-sound");
        }

        // AC-3 and Enhanced AC-3 use separate content types and separate keys.
        contentTypeToUTIMap.put("audio/ac3", "public.ac3-audio");
        if (extensionToUTIMap.containsKey("ac3")) {
            throw new IllegalStateException("ac3 already exists");
        } else {
            extensionToUTIMap.put("ac3", "public.ac3-audio");
        }

        contentTypeToUTIMap.put("audio/eac3", "public.enhanced-ac3-audio");
        if (extensionToUTIMap.containsKey("eac3")) {
            throw new IllegalStateException("eac3 already exists");
        } else {
            extensionToUTIMap.put("eac3", "public.enhanced-ac3-audio");
        }

        contentTypeToUTIMap.put("audio/amr", "org.3gpp.adaptive-multi-rate-audio");
        if (extensionToUTIMap.containsKey("amr")) {
            throw new IllegalStateException("amr already exists");
        } else {
            extensionToUTIMap.put("amr", "org.3gpp.adaptive-multi-rate-audio");
        }

        // Two AAC content-type aliases share one identifier.
        contentTypeToUTIMap.put("audio/aac", "public.aac-audio");
        contentTypeToUTIMap.put("audio/x-aac", "public.aac-audio");
        if (extensionToUTIMap.containsKey("aac")) {
            throw new IllegalStateException("aac already exists");
        } else {
            extensionToUTIMap.put("aac", "public.aac-audio");
        }

        // Three audiobook content-type aliases map to one identifier.
        contentTypeToUTIMap.put("audio/audible", "com.audible.aa-audiobook");
        contentTypeToUTIMap.put("audio/x-pn-audibleaudio", "com.audible.aa-audiobook");
        contentTypeToUTIMap.put("audio/x-audible", "com.audible.aa-audiobook");
        if (extensionToUTIMap.containsKey("aa")) {
            throw new IllegalStateException("aa already exists");
        } else {
            extensionToUTIMap.put("aa", "com.audible.aa-audiobook");
        }

        contentTypeToUTIMap.put("audio/vnd.audible.aax", "com.audible.aax-audiobook");
        if (extensionToUTIMap.containsKey("aax")) {
            throw new IllegalStateException("aax already exists");
        } else {
            extensionToUTIMap.put("aax", "com.audible.aax-audiobook");
        }

        if (extensionToUTIMap.containsKey("scptd")) {
            throw new IllegalStateException("scptd already exists");
        } else {
            // Start of several bundle-style extensions, each a plain lower-case key.
            extensionToUTIMap.put("scptd", "com.apple.applescript.script-bundle");
        }

        if (extensionToUTIMap.containsKey("sdef")) {
            throw new IllegalStateException("sdef already exists");
        } else {
            extensionToUTIMap.put("sdef", "com.apple.scripting-definition");
        }

        if (extensionToUTIMap.containsKey("dist")) {
            throw new IllegalStateException("dist already exists");
        } else {
            extensionToUTIMap.put("dist", "com.apple.installer-distribution-package");
        }

        if (extensionToUTIMap.containsKey("placeholder")) {
            throw new IllegalStateException("placeholder already exists");
        } else {
            extensionToUTIMap.put("placeholder", "com.apple.application-placeholder");
        }

        if (extensionToUTIMap.containsKey("service")) {
            throw new IllegalStateException("service already exists");
        } else {
            extensionToUTIMap.put("service", "com.apple.service-application");
        }

        if (extensionToUTIMap.containsKey("kext")) {
            throw new IllegalStateException("kext already exists");
        } else {
            // "kext" is a plain key.
            extensionToUTIMap.put("kext", "com.apple.kernel-extension");
        }

        if (extensionToUTIMap.containsKey("ppp")) {
            throw new IllegalStateException("ppp already exists");
        } else {
            extensionToUTIMap.put("ppp", "com.apple.ppp-plug-in");
        }

        if (extensionToUTIMap.containsKey("fs")) {
            throw new IllegalStateException("fs already exists");
        } else {
            extensionToUTIMap.put("fs", "com.apple.file-system-plug-in");
        }

        // The PKCS 12 content type and "p12" share one identifier.
        contentTypeToUTIMap.put("application/x-pkcs12", "com.rsa.pkcs-12");
        if (extensionToUTIMap.containsKey("p12")) {
            throw new IllegalStateException("p12 already exists");
        } else {
            extensionToUTIMap.put("p12", "com.rsa.pkcs-12");
        }

        // The X.509 content type and "cer" share one identifier; "crt" is absent.
        contentTypeToUTIMap.put("application/x-x509-ca-cert", "public.x509-certificate");
        if (extensionToUTIMap.containsKey("cer")) {
            throw new IllegalStateException("cer already exists");
        } else {
            extensionToUTIMap.put("cer", "public.x509-certificate");
        }

        // The webarchive content type and extension share one identifier.
        contentTypeToUTIMap.put("application/x-webarchive", "com.apple.webarchive");
        if (extensionToUTIMap.containsKey("webarchive")) {
            throw new IllegalStateException("webarchive already exists");
        } else {
            extensionToUTIMap.put("webarchive", "com.apple.webarchive");
        }

        // EPUB's content type includes "+zip" and must match exactly.
        contentTypeToUTIMap.put("application/epub+zip", "org.idpf.epub-container");
        if (extensionToUTIMap.containsKey("epub")) {
            throw new IllegalStateException("epub already exists");
        } else {
            extensionToUTIMap.put("epub", "org.idpf.epub-container");
        }

        if (extensionToUTIMap.containsKey("aaf")) {
            throw new IllegalStateException("aaf already exists");
        } else {
            extensionToUTIMap.put("aaf", "org.aafassociation.advanced-authoring-format");
        }

        if (extensionToUTIMap.containsKey("icc")) {
            throw new IllegalStateException("icc already exists");
        } else {
            extensionToUTIMap.put("icc", "com.apple.colorsync-profile");
        }

        if (extensionToUTIMap.containsKey("clr")) {
            throw new IllegalStateException("clr already exists");
        } else {
            extensionToUTIMap.put("clr", "com.apple.color-file");
        }

        // Configuration-profile content type; the extension keys that follow use the identifiers
        // as written.
        contentTypeToUTIMap.put("application/x-apple-aspen-config", "com.apple.mobileconfig");
        if (extensionToUTIMap.containsKey("mobileconfig")) {
            throw new IllegalStateException("mobileconfig already exists");
        } else {
            extensionToUTIMap.put("mobileconfig", "com.apple.mobileconfig");
        }

        if (extensionToUTIMap.containsKey("provisionprofile")) {
            throw new IllegalStateException("provisionprofile already exists");
        } else {
            extensionToUTIMap.put("provisionprofile", "com.apple.provisionprofile");
        }

        if (extensionToUTIMap.containsKey("configprofile")) {
            throw new IllegalStateException("configprofile already exists");
        } else {
            extensionToUTIMap.put("configprofile", "com.apple.configprofile");
        }

        // The mobileprovision content type and extension share one identifier.
        contentTypeToUTIMap.put("application/x-apple-aspen-mobileprovision", "com.apple.mobileprovision");
        if (extensionToUTIMap.containsKey("mobileprovision")) {
            throw new IllegalStateException("mobileprovision already exists");
        } else {
            extensionToUTIMap.put("mobileprovision", "com.apple.mobileprovision");
        }

        // The pass content types for single and multiple passes are separate keys.
        contentTypeToUTIMap.put("application/vnd.apple.pkpass", "com.apple.pkpass");
        if (extensionToUTIMap.containsKey("pkpass")) {
            throw new IllegalStateException("pkpass already exists");
        } else {
            extensionToUTIMap.put("pkpass", "com.apple.pkpass");
        }

        contentTypeToUTIMap.put("application/vnd.apple.pkpasses", "com.apple.pkpasses-data");
        if (extensionToUTIMap.containsKey("pkpasses")) {
            throw new IllegalStateException("pkpasses already exists");
        } else {
            extensionToUTIMap.put("pkpasses", "com.apple.pkpasses-data");
        }

        if (extensionToUTIMap.containsKey("watchface")) {
            throw new IllegalStateException("watchface already exists");
        } else {
            extensionToUTIMap.put("watchface", "com.apple.watchface");
        }

        if (extensionToUTIMap.containsKey("eps")) {
            throw new IllegalStateException("eps already exists");
        } else {
            // "eps" is also a key in the extension-to-content-type table; separate guards let it
            // sit in both.
            extensionToUTIMap.put("eps", "com.adobe.encapsulated-postscript");
        }

        if (extensionToUTIMap.containsKey("bmp")) {
            throw new IllegalStateException("bmp already exists");
        } else {
            // "bmp" is in this table only; typeInfoForExt("bmp") returns the default pair.
            extensionToUTIMap.put("bmp", "com.microsoft.bmp");
        }

        // Two WebM content types share one identifier, with no extension key.
        contentTypeToUTIMap.put("video/webm", "org.webmproject.webm");
        contentTypeToUTIMap.put("audio/webm", "org.webmproject.webm");
        // Start of the office-suite block. Each older format has two content-type aliases mapping
        // to one identifier, followed by its extension.
        contentTypeToUTIMap.put("application/vnd.sun.xml.writer", "org.openoffice.text");
        contentTypeToUTIMap.put("application/vnd.stardivision.writer", "org.openoffice.text");
        if (extensionToUTIMap.containsKey("sxw")) {
            throw new IllegalStateException("sxw already exists");
        } else {
            extensionToUTIMap.put("sxw", "org.openoffice.text");
        }

        contentTypeToUTIMap.put("application/vnd.sun.xml.writer.template", "org.openoffice.text-template");
        if (extensionToUTIMap.containsKey("stw")) {
            throw new IllegalStateException("stw already exists");
        } else {
            extensionToUTIMap.put("stw", "org.openoffice.text-template");
        }

        // The OpenDocument entries pair one content type with one extension, with templates as
        // separate keys.
        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.text", "org.oasis-open.opendocument.text");
        if (extensionToUTIMap.containsKey("odt")) {
            throw new IllegalStateException("odt already exists");
        } else {
            extensionToUTIMap.put("odt", "org.oasis-open.opendocument.text");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.text-template", "org.oasis-open.opendocument.text-template");
        if (extensionToUTIMap.containsKey("ott")) {
            throw new IllegalStateException("ott already exists");
        } else {
            extensionToUTIMap.put("ott", "org.oasis-open.opendocument.text-template");
        }

        contentTypeToUTIMap.put("application/vnd.sun.xml.draw", "org.openoffice.graphics");
        contentTypeToUTIMap.put("application/vnd.stardivision.draw", "org.openoffice.graphics");
        if (extensionToUTIMap.containsKey("sxd")) {
            throw new IllegalStateException("sxd already exists");
        } else {
            extensionToUTIMap.put("sxd", "org.openoffice.graphics");
        }

        contentTypeToUTIMap.put("application/vnd.sun.xml.draw.template", "org.openoffice.graphics-template");
        if (extensionToUTIMap.containsKey("std")) {
            throw new IllegalStateException("std already exists");
        } else {
            extensionToUTIMap.put("std", "org.openoffice.graphics-template");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.graphics", "org.oasis-open.opendocument.graphics");
        if (extensionToUTIMap.containsKey("odg")) {
            throw new IllegalStateException("odg already exists");
        } else {
            extensionToUTIMap.put("odg", "org.oasis-open.opendocument.graphics");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.graphics-template", "org.oasis-open.opendocument.graphics-template");
        if (extensionToUTIMap.containsKey("otg")) {
            throw new IllegalStateException("otg already exists");
        } else {
            extensionToUTIMap.put("otg", "org.oasis-open.opendocument.graphics-template");
        }

        contentTypeToUTIMap.put("application/vnd.sun.xml.impress", "org.openoffice.presentation");
        contentTypeToUTIMap.put("application/vnd.stardivision.impress", "org.openoffice.presentation");
        contentTypeToUTIMap.put("application/vnd.stardivision.impress-packed", "org.openoffice.presentation");
        if (extensionToUTIMap.containsKey("sxi")) {
            throw new IllegalStateException("sxi already exists");
        } else {
            extensionToUTIMap.put("sxi", "org.openoffice.presentation");
        }

        contentTypeToUTIMap.put("application/vnd.sun.xml.impress.template", "org.openoffice.presentation-template");
        if (extensionToUTIMap.containsKey("sti")) {
            throw new IllegalStateException("sti already exists");
        } else {
            extensionToUTIMap.put("sti", "org.openoffice.presentation-template");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.presentation", "org.oasis-open.opendocument.presentation");
        if (extensionToUTIMap.containsKey("odp")) {
            throw new IllegalStateException("odp already exists");
        } else {
            extensionToUTIMap.put("odp", "org.oasis-open.opendocument.presentation");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.presentation-template", "org.oasis-open.opendocument.presentation-template");
        if (extensionToUTIMap.containsKey("otp")) {
            throw new IllegalStateException("otp already exists");
        } else {
            extensionToUTIMap.put("otp", "org.oasis-open.opendocument.presentation-template");
        }

        contentTypeToUTIMap.put("application/vnd.sun.xml.calc", "org.openoffice.spreadsheet");
        contentTypeToUTIMap.put("application/vnd.stardivision.calc", "org.openoffice.spreadsheet");
        if (extensionToUTIMap.containsKey("sxc")) {
            throw new IllegalStateException("sxc already exists");
        } else {
            extensionToUTIMap.put("sxc", "org.openoffice.spreadsheet");
        }

        contentTypeToUTIMap.put("application/vnd.sun.xml.calc.template", "org.openoffice.spreadsheet-template");
        if (extensionToUTIMap.containsKey("stc")) {
            throw new IllegalStateException("stc already exists");
        } else {
            extensionToUTIMap.put("stc", "org.openoffice.spreadsheet-template");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.spreadsheet", "org.oasis-open.opendocument.spreadsheet");
        if (extensionToUTIMap.containsKey("ods")) {
            throw new IllegalStateException("ods already exists");
        } else {
            extensionToUTIMap.put("ods", "org.oasis-open.opendocument.spreadsheet");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.spreadsheet-template", "org.oasis-open.opendocument.spreadsheet-template");
        if (extensionToUTIMap.containsKey("ots")) {
            throw new IllegalStateException("ots already exists");
        } else {
            extensionToUTIMap.put("ots", "org.oasis-open.opendocument.spreadsheet-template");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.chart", "org.oasis-open.opendocument.chart");
        if (extensionToUTIMap.containsKey("odc")) {
            throw new IllegalStateException("odc already exists");
        } else {
            extensionToUTIMap.put("odc", "org.oasis-open.opendocument.chart");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.chart-template", "org.oasis-open.opendocument.chart-template");
        if (extensionToUTIMap.containsKey("otc")) {
            throw new IllegalStateException("otc already exists");
        } else {
            extensionToUTIMap.put("otc", "org.oasis-open.opendocument.chart-template");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.image", "org.oasis-open.opendocument.image");
        if (extensionToUTIMap.containsKey("odi")) {
            throw new IllegalStateException("odi already exists");
        } else {
            extensionToUTIMap.put("odi", "org.oasis-open.opendocument.image");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.image-template", "org.oasis-open.opendocument.image-template");
        if (extensionToUTIMap.containsKey("oti")) {
            throw new IllegalStateException("oti already exists");
        } else {
            extensionToUTIMap.put("oti", "org.oasis-open.opendocument.image-template");
        }

        contentTypeToUTIMap.put("application/vnd.sun.xml.math", "org.openoffice.formula");
        contentTypeToUTIMap.put("application/vnd.stardivision.math", "org.openoffice.formula");
        if (extensionToUTIMap.containsKey("sxm")) {
            throw new IllegalStateException("sxm already exists");
        } else {
            extensionToUTIMap.put("sxm", "org.openoffice.formula");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.formula", "org.oasis-open.opendocument.formula");
        // "odf" is a key in this table.
        if (extensionToUTIMap.containsKey("odf")) {
            throw new IllegalStateException("odf already exists");
        } else {
            extensionToUTIMap.put("odf", "org.oasis-open.opendocument.formula");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.formula-template", "org.oasis-open.opendocument.formula-template");
        // "otf" is a key here and maps to a formula-template identifier.
        if (extensionToUTIMap.containsKey("otf")) {
            throw new IllegalStateException("otf already exists");
        } else {
            extensionToUTIMap.put("otf", "org.oasis-open.opendocument.formula-template");
        }

        contentTypeToUTIMap.put("application/vnd.sun.xml.writer.global", "org.openoffice.text-master");
        if (extensionToUTIMap.containsKey("sxg")) {
            throw new IllegalStateException("sxg already exists");
        } else {
            extensionToUTIMap.put("sxg", "org.openoffice.text-master");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.text-master", "org.oasis-open.opendocument.text-master");
        if (extensionToUTIMap.containsKey("odm")) {
            throw new IllegalStateException("odm already exists");
        } else {
            extensionToUTIMap.put("odm", "org.oasis-open.opendocument.text-master");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.text-web", "org.oasis-open.opendocument.text-web");
        if (extensionToUTIMap.containsKey("oth")) {
            throw new IllegalStateException("oth already exists");
        } else {
            extensionToUTIMap.put("oth", "org.oasis-open.opendocument.text-web");
        }

        contentTypeToUTIMap.put("application/vnd.oasis.opendocument.database", "org.oasis-open.opendocument.database");
        if (extensionToUTIMap.containsKey("odb")) {
            throw new IllegalStateException("odb already exists");
        } else {
            extensionToUTIMap.put("odb", "org.oasis-open.opendocument.database");
        }

        // "xml" in this table maps to a word-processing identifier. typeInfoForExt("xml") still
        // returns "public.xml", because it follows the content-type route.
        if (extensionToUTIMap.containsKey("xml")) {
            throw new IllegalStateException("xml already exists");
        } else {
            extensionToUTIMap.put("xml", "com.microsoft.word.wordml");
        }

        // The OOXML block pairs each long content type with one extension. Macro-enabled content
        // types end in ".12", keep their mixed case, and must be matched exactly.
        contentTypeToUTIMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "org.openxmlformats.wordprocessingml.document");
        if (extensionToUTIMap.containsKey("docx")) {
            throw new IllegalStateException("docx already exists");
        } else {
            extensionToUTIMap.put("docx", "org.openxmlformats.wordprocessingml.document");
        }

        contentTypeToUTIMap.put("application/vnd.ms-word.document.macroEnabled.12", "org.openxmlformats.wordprocessingml.document.macroenabled");
        if (extensionToUTIMap.containsKey("docm")) {
            throw new IllegalStateException("docm already exists");
        } else {
            extensionToUTIMap.put("docm", "org.openxmlformats.wordprocessingml.document.macroenabled");
        }

        contentTypeToUTIMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", "org.openxmlformats.wordprocessingml.template");
        if (extensionToUTIMap.containsKey("dotx")) {
            throw new IllegalStateException("dotx already exists");
        } else {
            extensionToUTIMap.put("dotx", "org.openxmlformats.wordprocessingml.template");
        }

        contentTypeToUTIMap.put("application/vnd.ms-word.template.macroEnabled.12", "org.openxmlformats.wordprocessingml.template.macroenabled");
        if (extensionToUTIMap.containsKey("dotm")) {
            throw new IllegalStateException("dotm already exists");
        } else {
            extensionToUTIMap.put("dotm", "org.openxmlformats.wordprocessingml.template.macroenabled");
        }

        contentTypeToUTIMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "org.openxmlformats.spreadsheetml.sheet");
        if (extensionToUTIMap.containsKey("xlsx")) {
            throw new IllegalStateException("xlsx already exists");
        } else {
            extensionToUTIMap.put("xlsx", "org.openxmlformats.spreadsheetml.sheet");
        }

        contentTypeToUTIMap.put("application/vnd.ms-excel.sheet.macroEnabled.12", "org.openxmlformats.spreadsheetml.sheet.macroenabled");
        if (extensionToUTIMap.containsKey("xlsm")) {
            throw new IllegalStateException("xlsm already exists");
        } else {
            extensionToUTIMap.put("xlsm", "org.openxmlformats.spreadsheetml.sheet.macroenabled");
        }

        contentTypeToUTIMap.put("application/vnd.ms-excel.sheet.binary.macroEnabled.12", "com.microsoft.excel.sheet.binary.macroenabled");
        if (extensionToUTIMap.containsKey("xlsb")) {
            throw new IllegalStateException("xlsb already exists");
        } else {
            extensionToUTIMap.put("xlsb", "com.microsoft.excel.sheet.binary.macroenabled");
        }

        contentTypeToUTIMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", "org.openxmlformats.spreadsheetml.template");
        if (extensionToUTIMap.containsKey("xltx")) {
            throw new IllegalStateException("xltx already exists");
        } else {
            extensionToUTIMap.put("xltx", "org.openxmlformats.spreadsheetml.template");
        }

        contentTypeToUTIMap.put("application/vnd.ms-excel.template.macroEnabled.12", "org.openxmlformats.spreadsheetml.template.macroenabled");
        if (extensionToUTIMap.containsKey("xltm")) {
            throw new IllegalStateException("xltm already exists");
        } else {
            extensionToUTIMap.put("xltm", "org.openxmlformats.spreadsheetml.template.macroenabled");
        }

        contentTypeToUTIMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "org.openxmlformats.presentationml.presentation");
        if (extensionToUTIMap.containsKey("pptx")) {
            throw new IllegalStateException("pptx already exists");
        } else {
            extensionToUTIMap.put("pptx", "org.openxmlformats.presentationml.presentation");
        }

        contentTypeToUTIMap.put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", "org.openxmlformats.presentationml.presentation.macroenabled");
        if (extensionToUTIMap.containsKey("pptm")) {
            throw new IllegalStateException("pptm already exists");
        } else {
            extensionToUTIMap.put("pptm", "org.openxmlformats.presentationml.presentation.macroenabled");
        }

        contentTypeToUTIMap.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "org.openxmlformats.presentationml.slideshow");
        if (extensionToUTIMap.containsKey("ppsx")) {
            throw new IllegalStateException("ppsx already exists");
        } else {
            extensionToUTIMap.put("ppsx", "org.openxmlformats.presentationml.slideshow");
        }

        contentTypeToUTIMap.put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", "org.openxmlformats.presentationml.slideshow.macroenabled");
        if (extensionToUTIMap.containsKey("ppsm")) {
            throw new IllegalStateException("ppsm already exists");
        } else {
            extensionToUTIMap.put("ppsm", "org.openxmlformats.presentationml.slideshow.macroenabled");
        }

        contentTypeToUTIMap.put("application/vnd.openxmlformats-officedocument.presentationml.template", "org.openxmlformats.presentationml.template");
        if (extensionToUTIMap.containsKey("potx")) {
            throw new IllegalStateException("potx already exists");
        } else {
            extensionToUTIMap.put("potx", "org.openxmlformats.presentationml.template");
        }

        contentTypeToUTIMap.put("application/vnd.ms-powerpoint.template.macroEnabled.12", "org.openxmlformats.presentationml.template.macroenabled");
        if (extensionToUTIMap.containsKey("potm")) {
            throw new IllegalStateException("potm already exists");
        } else {
            extensionToUTIMap.put("potm", "org.openxmlformats.presentationml.template.macroenabled");
        }

        // This and the next five lines put two keys three times each. Only the last put of each
        // key stays, so "application/vnd.ms-excel" and "application/msexcel" both end up mapped to
        // the identifier ending in ".xlw", and that is what typeInfoForExt("xls") returns.
        contentTypeToUTIMap.put("application/vnd.ms-excel", "com.microsoft.excel.xls");
        contentTypeToUTIMap.put("application/msexcel", "com.microsoft.excel.xls");
        // Replaces the value put just above for the same key.
        contentTypeToUTIMap.put("application/vnd.ms-excel", "com.microsoft.excel.xlt");
        contentTypeToUTIMap.put("application/msexcel", "com.microsoft.excel.xlt");
        // The final write for "application/vnd.ms-excel"; its earlier values are gone.
        contentTypeToUTIMap.put("application/vnd.ms-excel", "com.microsoft.excel.xlw");
        contentTypeToUTIMap.put("application/msexcel", "com.microsoft.excel.xlw");
        if (extensionToUTIMap.containsKey("xla")) {
            throw new IllegalStateException("xla already exists");
        } else {
            // "xla" is in this table only.
            extensionToUTIMap.put("xla", "com.microsoft.excel.xla");
        }

        // The same overwrite pattern as the spreadsheet block: after these six puts both
        // powerpoint content types map to the identifier ending in ".pps", which
        // typeInfoForExt("ppt") returns.
        contentTypeToUTIMap.put("application/vnd.ms-powerpoint", "com.microsoft.powerpoint.ppt");
        contentTypeToUTIMap.put("application/mspowerpoint", "com.microsoft.powerpoint.ppt");
        contentTypeToUTIMap.put("application/vnd.ms-powerpoint", "com.microsoft.powerpoint.pot");
        contentTypeToUTIMap.put("application/mspowerpoint", "com.microsoft.powerpoint.pot");
        // The final write for "application/vnd.ms-powerpoint".
        contentTypeToUTIMap.put("application/vnd.ms-powerpoint", "com.microsoft.powerpoint.pps");
        contentTypeToUTIMap.put("application/mspowerpoint", "com.microsoft.powerpoint.pps");
        if (extensionToUTIMap.containsKey("key")) {
            throw new IllegalStateException("key already exists");
        } else {
            // "key" is a plain extension key here.
            extensionToUTIMap.put("key", "com.apple.iWork.Keynote.key");
        }

        if (extensionToUTIMap.containsKey("key-tef")) {
            throw new IllegalStateException("key-tef already exists");
        } else {
            // The hyphen is part of the key "key-tef".
            extensionToUTIMap.put("key-tef", "com.apple.iWork.Keynote.key-tef");
        }

        // A content-type put placed before an unrelated extension entry. Order between the two
        // maps does not affect lookups.
        contentTypeToUTIMap.put("application/x-iwork-keynote-sffkey", "com.apple.iWork.Keynote.sffkey");
        if (extensionToUTIMap.containsKey("kth")) {
            throw new IllegalStateException("kth already exists");
        } else {
            extensionToUTIMap.put("kth", "com.apple.iWork.Keynote.kth");
        }

        contentTypeToUTIMap.put("application/x-iwork-keynote-sffkth", "com.apple.iWork.Keynote.sffkth");
        if (extensionToUTIMap.containsKey("pages")) {
            throw new IllegalStateException("pages already exists");
        } else {
            extensionToUTIMap.put("pages", "com.apple.iWork.Pages.pages");
        }

        if (extensionToUTIMap.containsKey("pages-tef")) {
            throw new IllegalStateException("pages-tef already exists");
        } else {
            extensionToUTIMap.put("pages-tef", "com.apple.iWork.Pages.pages-tef");
        }

        contentTypeToUTIMap.put("application/x-iwork-pages-sffpages", "com.apple.iWork.Pages.sffpages");
        if (extensionToUTIMap.containsKey("template")) {
            throw new IllegalStateException("template already exists");
        } else {
            // "template" is a literal extension key.
            extensionToUTIMap.put("template", "com.apple.iWork.Pages.template");
        }

        contentTypeToUTIMap.put("application/x-iwork-pages-sfftemplate", "com.apple.iWork.Pages.sfftemplate");
        if (extensionToUTIMap.containsKey("numbers")) {
            throw new IllegalStateException("numbers already exists");
        } else {
            extensionToUTIMap.put("numbers", "com.apple.iWork.Numbers.numbers");
        }

        if (extensionToUTIMap.containsKey("numbers-tef")) {
            throw new IllegalStateException("numbers-tef already exists");
        } else {
            extensionToUTIMap.put("numbers-tef", "com.apple.iWork.Numbers.numbers-tef");
        }

        contentTypeToUTIMap.put("application/x-iwork-numbers-sffnumbers", "com.apple.iWork.Numbers.sffnumbers");
        if (extensionToUTIMap.containsKey("nmbtemplate")) {
            throw new IllegalStateException("nmbtemplate already exists");
        } else {
            // "nmbtemplate" is a separate key from "template".
            extensionToUTIMap.put("nmbtemplate", "com.apple.iWork.Numbers.template");
        }

        contentTypeToUTIMap.put("application/x-iwork-numbers-sfftemplate", "com.apple.iWork.Numbers.sfftemplate");
        if (extensionToUTIMap.containsKey("band")) {
            throw new IllegalStateException("band already exists");
        } else {
            // "band" is a literal key.
            extensionToUTIMap.put("band", "com.apple.garageband.project");
        }

        // Five content-type aliases share one image identifier.
        contentTypeToUTIMap.put("image/vnd.adobe.photoshop", "com.adobe.photoshop-image");
        contentTypeToUTIMap.put("image/photoshop", "com.adobe.photoshop-image");
        contentTypeToUTIMap.put("image/x-photoshop", "com.adobe.photoshop-image");
        contentTypeToUTIMap.put("image/psd", "com.adobe.photoshop-image");
        contentTypeToUTIMap.put("application/photoshop", "com.adobe.photoshop-image");
        // The targa content types registered here differ from "image/x-targa", the value the
        // "targa" extension carries, so they do not join up through typeInfoForExt.
        contentTypeToUTIMap.put("image/targa", "com.truevision.tga-image");
        contentTypeToUTIMap.put("image/tga", "com.truevision.tga-image");
        contentTypeToUTIMap.put("application/tga", "com.truevision.tga-image");
        contentTypeToUTIMap.put("image/sgi", "com.sgi.sgi-image");
        if (extensionToUTIMap.containsKey("sgi")) {
            throw new IllegalStateException("sgi already exists");
        } else {
            // "sgi" and the content type "image/sgi" share one identifier.
            extensionToUTIMap.put("sgi", "com.sgi.sgi-image");
        }

        if (extensionToUTIMap.containsKey("exr")) {
            throw new IllegalStateException("exr already exists");
        } else {
            extensionToUTIMap.put("exr", "com.ilm.openexr-image");
        }

        // Two flashpix aliases map to one identifier.
        contentTypeToUTIMap.put("image/fpx", "com.kodak.flashpix-image");
        contentTypeToUTIMap.put("application/vnd.fpx", "com.kodak.flashpix-image");
        if (extensionToUTIMap.containsKey("fpx")) {
            throw new IllegalStateException("fpx already exists");
        } else {
            extensionToUTIMap.put("fpx", "com.kodak.flashpix-image");
        }

        if (extensionToUTIMap.containsKey("heif")) {
            throw new IllegalStateException("heif already exists");
        } else {
            // "heif" is a key here; "heic" is absent.
            extensionToUTIMap.put("heif", "public.heif");
        }

        if (extensionToUTIMap.containsKey("jfx")) {
            throw new IllegalStateException("jfx already exists");
        } else {
            extensionToUTIMap.put("jfx", "com.j2.jfx-fax");
        }

        // The efax content type and "efx" share one identifier; "jfx" above has its own.
        contentTypeToUTIMap.put("image/efax", "com.j2.efx-fax");
        if (extensionToUTIMap.containsKey("efx")) {
            throw new IllegalStateException("efx already exists");
        } else {
            extensionToUTIMap.put("efx", "com.j2.efx-fax");
        }

        if (extensionToUTIMap.containsKey("sd2")) {
            throw new IllegalStateException("sd2 already exists");
        } else {
            extensionToUTIMap.put("sd2", "com.digidesign.sd2-audio");
        }

        // Four waveform-audio aliases follow. "wav" has no extension-to-content-type entry, so
        // typeInfoForExt("wav") returns the default pair, not this identifier.
        contentTypeToUTIMap.put("audio/vnd.wave", "com.microsoft.waveform-audio");
        contentTypeToUTIMap.put("audio/wav", "com.microsoft.waveform-audio");
        contentTypeToUTIMap.put("audio/wave", "com.microsoft.waveform-audio");
        contentTypeToUTIMap.put("audio/x-wav", "com.microsoft.waveform-audio");
        if (extensionToUTIMap.containsKey("wav")) {
            throw new IllegalStateException("wav already exists");
        } else {
            extensionToUTIMap.put("wav", "com.microsoft.waveform-audio");
        }

        // Three realaudio aliases. The "rpm" extension's content type is not among them.
        contentTypeToUTIMap.put("audio/vnd.rn-realaudio", "com.real.realaudio");
        contentTypeToUTIMap.put("audio/x-pn-realaudio", "com.real.realaudio");
        contentTypeToUTIMap.put("audio/x-realaudio", "com.real.realaudio");
        if (extensionToUTIMap.containsKey("ram")) {
            throw new IllegalStateException("ram already exists");
        } else {
            extensionToUTIMap.put("ram", "com.real.realaudio");
        }

        if (extensionToUTIMap.containsKey("sf2")) {
            throw new IllegalStateException("sf2 already exists");
        } else {
            extensionToUTIMap.put("sf2", "com.soundblaster.soundfont");
        }

        if (extensionToUTIMap.containsKey("omf")) {
            throw new IllegalStateException("omf already exists");
        } else {
            extensionToUTIMap.put("omf", "com.avid.open-media-framework");
        }

        if (extensionToUTIMap.containsKey("loas")) {
            throw new IllegalStateException("loas already exists");
        } else {
            extensionToUTIMap.put("loas", "public.mp4a-loas");
        }

        // Three StuffIt families, each with two content-type aliases and one extension.
        contentTypeToUTIMap.put("application/x-stuffitx", "com.stuffit.archive.sitx");
        contentTypeToUTIMap.put("application/x-sitx", "com.stuffit.archive.sitx");
        if (extensionToUTIMap.containsKey("sitx")) {
            throw new IllegalStateException("sitx already exists");
        } else {
            extensionToUTIMap.put("sitx", "com.stuffit.archive.sitx");
        }

        contentTypeToUTIMap.put("application/x-stuffitx-index", "com.stuffit.archive.sidx");
        contentTypeToUTIMap.put("application/x-sitx-index", "com.stuffit.archive.sidx");
        if (extensionToUTIMap.containsKey("sidx")) {
            throw new IllegalStateException("sidx already exists");
        } else {
            extensionToUTIMap.put("sidx", "com.stuffit.archive.sidx");
        }

        contentTypeToUTIMap.put("application/x-stuffit", "com.stuffit.archive.sit");
        contentTypeToUTIMap.put("application/x-sit", "com.stuffit.archive.sit");
        if (extensionToUTIMap.containsKey("sit")) {
            throw new IllegalStateException("sit already exists");
        } else {
            extensionToUTIMap.put("sit", "com.stuffit.archive.sit");
        }

        // The flash video content type and "flv" share one identifier.
        contentTypeToUTIMap.put("video/x-flv", "com.adobe.flash.video");
        if (extensionToUTIMap.containsKey("flv")) {
            throw new IllegalStateException("flv already exists");
        } else {
            extensionToUTIMap.put("flv", "com.adobe.flash.video");
        }

        if (extensionToUTIMap.containsKey("dae")) {
            throw new IllegalStateException("dae already exists");
        } else {
            // "dae" maps to a digital-asset-exchange identifier.
            extensionToUTIMap.put("dae", "org.khronos.collada.digital-asset-exchange");
        }

        if (extensionToUTIMap.containsKey("imovielibrary")) {
            throw new IllegalStateException("imovielibrary already exists");
        } else {
            extensionToUTIMap.put("imovielibrary", "com.apple.iMovieLibrary");
        }

        if (extensionToUTIMap.containsKey("theater")) {
            throw new IllegalStateException("theater already exists");
        } else {
            extensionToUTIMap.put("theater", "com.apple.iMovieTheater");
        }

        if (extensionToUTIMap.containsKey("mlmodel")) {
            throw new IllegalStateException("mlmodel already exists");
        } else {
            extensionToUTIMap.put("mlmodel", "com.apple.coreml.model");
        }

        if (extensionToUTIMap.containsKey("mlpackage")) {
            throw new IllegalStateException("mlpackage already exists");
        } else {
            extensionToUTIMap.put("mlpackage", "com.apple.coreml.mlpackage");
        }

        if (extensionToUTIMap.containsKey("groupactivity")) {
            throw new IllegalStateException("groupactivity already exists");
        } else {
            // Last extension-to-UTI entry. Reaching the assignments below means no guard fired.
            extensionToUTIMap.put("groupactivity", "com.apple.groupactivities.activity");
        }

        // The fields take the same HashMap objects that were filled above, so the puts that
        // follow, made through the fields, change the published tables. The JVM's
        // class-initialization rules make all of these writes visible to any thread that later
        // calls typeInfoForExt.
        EXT_TO_UTI_TYPE_MAP = extensionToUTIMap;
        // After this assignment EXT_TO_CONTENT_TYPE_MAP refers to the map that the overrides below
        // modify.
        EXT_TO_CONTENT_TYPE_MAP = extensionToContentTypeMap;
        // The last of the three final fields is set here; none is reassigned afterwards.
        CONTENT_TYPE_TO_UTI_TYPE_MAP = contentTypeToUTIMap;
        // Overrides for common types, applied after the tables are built
        EXT_TO_CONTENT_TYPE_MAP.put("mp3", "audio/mp3");
        // Before this line "mp3" mapped to "audio/mpeg"; now it maps to "audio/mp3". These
        // override puts skip the containsKey guard, so they can replace existing keys without
        // throwing. Either content type leads to "public.mp3", so typeInfoForExt("mp3") now
        // returns ("audio/mp3", "public.mp3").
        CONTENT_TYPE_TO_UTI_TYPE_MAP.put("audio/mp3", "public.mp3");
        // "png" had no entry in the content-type table, so this adds it rather than replacing a
        // value.
        EXT_TO_CONTENT_TYPE_MAP.put("png", "image/png");
        // Pairs with the line above so that typeInfoForExt("png") returns ("image/png",
        // "public.png") instead of the DEFAULT_UTI fallback.
        CONTENT_TYPE_TO_UTI_TYPE_MAP.put("image/png", "public.png");
        // Adds "jpg"; the content type kept is "image/jpg", not "image/jpeg".
        EXT_TO_CONTENT_TYPE_MAP.put("jpg", "image/jpg");
        // Writes the same value already put for "image/jpg", so typeInfoForExt("jpg") gives
        // ("image/jpg", "public.jpeg").
        CONTENT_TYPE_TO_UTI_TYPE_MAP.put("image/jpg", "public.jpeg");
        // Adds "jpeg" to the extension-to-content-type table; it was previously present only in
        // the extension-to-UTI table.
        EXT_TO_CONTENT_TYPE_MAP.put("jpeg", "image/jpeg");
        // Same value as the earlier put for "image/jpeg", so the result for "jpeg" is
        // ("image/jpeg", "public.jpeg").
        CONTENT_TYPE_TO_UTI_TYPE_MAP.put("image/jpeg", "public.jpeg");
    }

    /**
     * Returns the content type first and the UTI second. A blank extension or an extension with no
     * entry gives ("application/octet-stream", "public.data"). A known extension whose content
     * type has no UTI entry keeps that content type and pairs it with DEFAULT_UTI. The input is
     * used as given: it is not trimmed, lower-cased or stripped of a leading dot.
     */
    @Nonnull
    public static Pair<String, String> typeInfoForExt(@Nonnull String ext) {
        // Runs before any other use of ext, so isBlank below is reached only for values that
        // passed this check.
        ParamCheck.requireNonNull(ext, "ext is required");
        // isBlank is true for the empty string and for whitespace-only strings such as "  ". A
        // value with content and surrounding spaces, such as " mp3", is not blank and goes on to a
        // lookup that misses.
        if (ext.isBlank()) {
            // Returns literals equal to the two default constants; changing the constants does not
            // change this return.
            return Pair.of("application/octet-stream", "public.data");
        }
        // get returns null for a missing key, which ofNullable turns into an empty Optional, so
        // the mapping lambda runs only on a hit. Example: "MP3" misses because keys are
        // case-sensitive.
        Optional<Pair<String, String>> pair = Optional.ofNullable(EXT_TO_CONTENT_TYPE_MAP.get(ext)).map(contentType -> {
            // getOrDefault returns DEFAULT_UTI only when the content type is absent. Example:
            // "txt" gives "text/plain", which is not a key, so the result is ("text/plain",
            // "public.data").
            String uti = CONTENT_TYPE_TO_UTI_TYPE_MAP.getOrDefault(contentType, DEFAULT_UTI);
            // The order is content type first and UTI second, matching the default pairs.
            return Pair.of(contentType, uti);
        });
        // The argument to orElse is built on every call, hit or miss, but is returned only when
        // the extension had no entry.
        return pair.orElse(Pair.of("application/octet-stream", "public.data"));
    }
}
