package com.apple.transporter.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XMLUtilTest {

    @Test
    void aCharacterAboveTheBasicPlaneIsOneReferenceAndIsKept() {
        String text = "Song \uD83C\uDFB5";

        assertEquals("Song &#127925;", XMLUtil.convertStringToXML(text, true));
        assertEquals(text, XMLUtil.stripNonValidXMLCharacters(text));
    }
}
