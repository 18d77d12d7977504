/*
 * Holds one file response record and converts it to and from its binary form. On the sending side
 * a FileTransfer supplies the sequence, checkpoint position and state, and serialize() writes a
 * 16-byte big-endian record. On the receiving side the ManifestResponse constructor inflates a
 * compressed payload, and append() places later payloads after the unread bytes using the same
 * Inflater. Each getNextResponse() call then parses the next record into the shared fields. The
 * disposition byte is the ordinal of a PROTOCOL_MESSAGE_TYPES constant, mapped to and from
 * FileTransfer.State.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.interactivetransfer.engine.FileTransfer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class FileResponse {
	static final byte FILE_RESP_VERSION = 1;
	/**
	 * Made of 2 + 1 + 1 + 4 + 8 bytes: length, disposition, version, sequence and checkpoint
	 * offset.
	 */
	static final short FILE_RESP_LENGTH = 16;

	// Dispositions are sent as ordinals, so the order here must not change
	private enum PROTOCOL_MESSAGE_TYPES {
        STREAM_TERM,
        STREAM_TERM_ACK,
        PROCTRANS_TERM,
        PROCTRANS_TERM_ACK,
        PROTOCOL_COMMAND,
        DATA_CHANNEL_ERROR,
        SLAVE_DONE,
        CMD_DONE,
        TGT_SYNC_DONE,
        STATS_UPDATE,
        UDP_SESSION_PORT,
        STREAM_DATA_PORT,
        DATA_CHANNEL_PORT,
        PROCTRANS_DATA_PORT,

        /**
         * File Synchronisation Commands
         */
        SENDFILE,
        SENDATTRIBUTES,
        SKIPFILE,
        SKIPFILE_ERROR,
        DONEFILE,
        DELETEDFILE,
        FILE_HEADER,
        FILE_INFO,
        FILE_ABANDON,
        RESTARTED,
        RESPONSE,
        TNNLPRVDR_LISTEN_CID
    }
	
	private final static int CHUNK_SIZE=32768;

	private ByteBuffer data;
	private Inflater inflater;

	short fresp_length;
	byte fresp_disp;
	byte fresp_version;
	int fresp_sequence;
	long fresp_chkpt_offset;
	
	// only present in responses of version 2 and later
	private long eb_offset;
	private int eb_len;
	private int eb_digest_type;
	private String eb_digest;

	
	/**
	 * Here data and inflater stay null, so this instance is only serialized, not parsed. A state
	 * outside the switch in setDisposition leaves the disposition at 0.
	 */
	public FileResponse(FileTransfer ft) {
		fresp_length = FILE_RESP_LENGTH;
		fresp_version = FILE_RESP_VERSION;
		
		setCheckpointOffest(ft.getCheckpointPosition());
		setDisposition(ft.getState());
		
		setSequence(ft.getSequence());
	}

	/**
	 * The record fields keep their defaults until getNextResponse() parses a record.
	 */
	public FileResponse(ManifestResponse mi) throws DataFormatException {
		inflater = new Inflater();
		data = deflate(mi.getData().array());
	}
	
	public void append(ManifestResponse mi) throws DataFormatException {
		// Leftover unparsed bytes go first so that a record split across payloads is completed.
		// The shared Inflater treats the new payload as a continuation of the same stream.
		int remaining = data.remaining();
		
		// inflate the input
		ByteBuffer more = deflate(mi.getData().array());
		
		// copy what is left from current buffer and the buffer we just read into the new buffer
		byte[] merged = new byte[remaining + more.limit()];
		
		data.get(merged, 0, remaining);
		more.get(merged, remaining, more.limit());
		
		// merged buffer is now the new data buffer
		data = ByteBuffer.wrap(merged);
	}

	// Inflates the compressed bytes, growing the output buffer chunk by chunk
	protected ByteBuffer deflate(byte[] compressed) throws DataFormatException {
		// Grows the output by CHUNK_SIZE until the stream finishes or the inflater yields nothing
		// more from this input, as in FileDescriptor.
		inflater.setInput(compressed);
		
		byte[] buffer = new byte[CHUNK_SIZE];
		int length = inflater.inflate(buffer);
		
		while (!inflater.finished()) {
			byte[] biggerBuffer = new byte[length + CHUNK_SIZE];
			
			System.arraycopy(buffer, 0, biggerBuffer, 0, length);
			buffer = biggerBuffer;
			
			int nextChunk = inflater.inflate(buffer, length, CHUNK_SIZE);
			
			if (nextChunk == 0) break;
			length += nextChunk;
		}
		
		return ByteBuffer.wrap(buffer, 0, length);
	}
	
	public boolean getNextResponse() {
		// do we have enough for next response?
		if (data.remaining() < 2) return false;
		
		// mark() lets a short record rewind, so it is parsed again after more bytes are appended.
		data.mark();
		
		fresp_length = data.getShort();
		
    	// The 2 length bytes are already read, so a 16-byte record needs 14 more.
    	if (data.remaining() < fresp_length - 2) {
			data.reset();
			
    		return false;
    	}

		fresp_disp = data.get();
		fresp_version = data.get();
		fresp_sequence = data.getInt();
		fresp_chkpt_offset = data.getLong();
		
		// The position advances by the fields read, not by fresp_length: 16 bytes for version 1,
		// and 16 + 48 = 64 for version 2 or later.
		if (fresp_version >= 2) {
			eb_offset = data.getLong();
			eb_len = data.getInt();
			eb_digest_type = data.getInt();
			
			// The digest is a fixed 32 bytes and is turned into a String with the platform default
			// charset.
			byte[] digest = new byte[32];
			data.get(digest);
			
			eb_digest = new String(digest);
		}
		
		return true;
	}

	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);
	    
	    // Only the 16-byte version 1 layout is written here; the eb_ fields are not part of the
	    // serialized record.
	    dos.writeShort(getLength());
	    dos.write(getDisposition());
	    dos.write(getVersion());
	    dos.writeInt(getSequence());
	    dos.writeLong(getCheckpointOffest());

	    dos.flush();
	    dos.close();
	    
	    return bos.toByteArray();
	}
	
	public long getEb_offset() {
		return eb_offset;
	}
	public void setEb_offset(long ebOffset) {
		eb_offset = ebOffset;
	}
	public long getEb_len() {
		return eb_len;
	}
	public void setEb_len(int ebLen) {
		eb_len = ebLen;
	}
	public int getEb_digest_type() {
		return eb_digest_type;
	}
	public void setEb_digest_type(int ebDigestType) {
		eb_digest_type = ebDigestType;
	}
	public String getEb_digest() {
		return eb_digest;
	}
	public void setEb_digest(String ebDigest) {
		eb_digest = ebDigest;
	}
	
	
	
	public short getLength() {
		return fresp_length;
	}
	public byte getVersion() {
		return fresp_version;
	}
	public void setVersion(byte fresp_version) {
		this.fresp_version = fresp_version;
	}
	public byte getDisposition() {
		return fresp_disp;
	}
	public FileTransfer.State getDispositionType() {
		// SKIPPED_DENIED and SKIPPED_EXISTS both send SKIPFILE, so a parsed SKIPFILE always reads
		// back as SKIPPED_EXISTS. SENDFILE and any unlisted value give PENDING.
		if (fresp_disp == (byte)PROTOCOL_MESSAGE_TYPES.SKIPFILE_ERROR.ordinal()) {
			return FileTransfer.State.ERROR;
		}
		else if (fresp_disp == (byte)PROTOCOL_MESSAGE_TYPES.SKIPFILE.ordinal()) {
			return FileTransfer.State.SKIPPED_EXISTS;
		}
		else if (fresp_disp == (byte)PROTOCOL_MESSAGE_TYPES.DONEFILE.ordinal()) {
			return FileTransfer.State.TRANSFERRED;
		}
		else {
			return FileTransfer.State.PENDING;
		}
	}
	
	public void setDisposition(FileTransfer.State disposition) {
		// TODO: Do we have a more ENUM friendly method of doing this
		switch (disposition) 
		{
		case ERROR:
			this.fresp_disp = (byte)PROTOCOL_MESSAGE_TYPES.SKIPFILE_ERROR.ordinal();
			break;
		case PENDING:
			this.fresp_disp = (byte)PROTOCOL_MESSAGE_TYPES.SENDFILE.ordinal();
			break;
		case SKIPPED_DENIED:
			this.fresp_disp = (byte)PROTOCOL_MESSAGE_TYPES.SKIPFILE.ordinal();
			break;
		case SKIPPED_EXISTS:
			this.fresp_disp = (byte)PROTOCOL_MESSAGE_TYPES.SKIPFILE.ordinal();
			break;
		case TRANSFERRED:
			this.fresp_disp = (byte)PROTOCOL_MESSAGE_TYPES.DONEFILE.ordinal();
			break;
		// Unlisted states leave fresp_disp unchanged.
		default:
			break;
		}
	}
	public int getSequence() {
		return fresp_sequence;
	}
	public void setSequence(int fresp_sequence) {
		this.fresp_sequence = fresp_sequence;
	}
	public long getCheckpointOffest() {
		return fresp_chkpt_offset;
	}
	public void setCheckpointOffest(long fresp_chkpt_offset) {
		this.fresp_chkpt_offset = fresp_chkpt_offset;
	}

	@Override
	public String toString() {
    	StringBuilder sb = new StringBuilder("file_response:");
		
    	sb.append(" sq=" + this.getSequence());
    	sb.append(" disp=" + this.getDisposition());
    	sb.append(" chpt=" + this.getCheckpointOffest());
	
		return sb.toString();
	}

}
