package com.apple.transporter.commlink.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * The UTF8CharacterDecoder is a minimal class to decode the next single character in a UTF-8
 * encoded stream.
 */
public class UTF8CharacterDecoder {
    /**
     * Malformed or unmappable input is reported rather than replaced, so a bad sequence reaches
     * the caller as an exception instead of a substitute character.
     */
    private final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder().
            onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
    /**
     * One shared output buffer is refilled on every call, so the returned view stays valid only
     * until the next decode. It holds two chars, for a surrogate pair; it starts empty.
     */
    private final CharBuffer outCharBuffer = CharBuffer.allocate(2).limit(0);

    /**
     * Decodes the next character in the given ByteBuffer from the current position in the buffer.
     * The associated data is not advanced until decoding succeeds. When the end of the buffer is
     * reached before a successful decoding, the current position is reset to its original value and
     * a BufferUnderflowException is thrown.
     *
     * @param bb the bytes to decode
     * @return The decoded character or null if the buffer was empty.
     * @throws CharacterCodingException If the character can not be decoded
     */
    public CharBuffer decode(ByteBuffer bb) throws CharacterCodingException {
        // The second char of a surrogate pair decoded last time is returned before more bytes
        // are read.
        if (outCharBuffer.hasRemaining()) {
            return outCharBuffer;
        }
        int availableBytes = bb.remaining();
        if (availableBytes == 0) return null;

        // Save the initial state to restore on underflow or decoding errors.
        bb.mark();

        // Read the lead byte to learn how many bytes the character spans.
        byte firstByte = bb.get();
        int characterByteCount = characterByteCount(firstByte);
        // The lead byte alone sets the length, so a character split across reads leaves the
        // position untouched for a retry with more bytes.
        if (characterByteCount > availableBytes) {
            bb.reset();
            throw new BufferUnderflowException();
        }

        // Allocate an input byte buffer to hold the encoded character bytes.
        ByteBuffer outBB = ByteBuffer.wrap(new byte[characterByteCount]);
        outBB.put(firstByte);

        // Put the rest of the character bytes into the out buffer and send them to the decoder.
        for (int i = 1; i < characterByteCount; i++) outBB.put(bb.get());
        outBB.flip();

        outCharBuffer.clear();

        // Passing true marks the input as complete, so a truncated sequence counts as an error
        // rather than waiting for more.
        CoderResult result = decoder.decode(outBB, outCharBuffer, true);
        outCharBuffer.flip();

        if (result.isError()) {
            bb.reset();
            result.throwException();
        }

        return outCharBuffer;
    }

    private static int characterByteCount(byte b) {
        // Masking keeps the byte unsigned; 0xC3 becomes 195, giving a count of 2.
        int x = b & 0xFF;
        if (x < 0x80) return 1;
        if (x < 0xE0) return 2;
        if (x < 0xF0) return 3;
        if (x < 0xF8) return 4;
        // Bytes from 0xF8 up get a count of 5 and are handed to the decoder unchanged.
        return 5;
    }
}
