/*
 * Holds one file descriptor record of a manifest and converts it to and from its binary form. On
 * the sending side a FileTransfer fills the fields, and serialize() writes a big-endian 68-byte
 * header followed by a NUL-terminated UTF-8 name, padded to a multiple of 8. On the receiving side
 * the ManifestInfo constructor inflates a compressed payload into data, and append() adds later
 * payloads after the unread bytes. Each getNextDescriptor() call then parses the next record into
 * the same fields, overwriting the previous one. A single Inflater is kept across append calls, so
 * successive payloads continue one compressed stream.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.interactivetransfer.engine.FileTransfer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class FileDescriptor
{
	static final int FILE_DESC_VERSION = 1;
	/**
	 * Size of the fixed header in bytes: the length int, four single bytes, seven more ints, two
	 * longs and eight shorts add up to 68.
	 */
	static final int FILE_DESC_LENGTH = 68;

	/**
	 * Values for fdesc_type. The sending constructor leaves the type at its default 0, which
	 * equals FILE_DESCRIPTOR.
	 */
	static final byte FILE_DESCRIPTOR = 0;
	static final byte FILE_SYNC_INFO = 1;
	
	private final static int CHUNK_SIZE=32768;
	
	/**
	 * Inflated bytes not yet parsed, with the position at the start of the next record. It stays
	 * null for instances built from a FileTransfer or with the no-argument constructor.
	 */
	private ByteBuffer data;
	private Inflater inflater;
	/**
	 * Set to ignore malformed and unmappable input, so bad bytes in a name are dropped silently
	 * instead of failing the decode.
	 */
	private CharsetDecoder decoder;
	
	/**
	 * After parsing, this is the length read from the wire, padding included. After serialize(),
	 * it is the unpadded header plus name length.
	 */
	int fdesc_length;
	byte fdesc_version;
	byte fdesc_type;
	byte fdesc_chkp_candidate;
	byte fdesc_sync_dir;
	int fdesc_sequence;
	int fdesc_atime;
	int fdesc_mtime;
	int fdesc_ex_attributes;
	long fdesc_size;
	long fdesc_inode;
	/**
	 * Stored as an int but read and written as 16 bits. getShort sign-extends, so a mode with bit
	 * 15 set reads back negative.
	 */
	int fdesc_mode;
    short fdesc_nlinks;
	int fdesc_device_id;
	int fdesc_crc;
	short fdesc_linkdata_offset;
	short fdesc_owner_offset;
	short fdesc_group_offset;
	short fdesc_dacl_offset;
	short fdesc_sacl_offset;
	short fdesc_dirinfo_offset;
	int fdesc_dirinfo_len;
	String fdesc_name;
	
	// constructor for sending file info
	public FileDescriptor(FileTransfer ft) throws DataFormatException {
		// Only the decoder is set up here; data and inflater stay null, so this instance serves
		// serialize() and the accessors, not parsing.
		this();
		
		fdesc_version = FILE_DESC_VERSION;
		fdesc_length = FILE_DESC_LENGTH;
		
		fdesc_chkp_candidate = 1;
		fdesc_sync_dir = 0;
		fdesc_sequence = ft.getSequence();
		
		// The narrowing cast keeps only the low 32 bits of the timestamp, and the access time is
		// given the modification time as well.
		fdesc_atime = (int) ft.getLastModifiedAt();
		fdesc_mtime = (int) ft.getLastModifiedAt();
		fdesc_ex_attributes = 0;
		
		// TODO: Do we need to check for overflow?
		fdesc_size = ft.getSize();
		
		fdesc_inode = 0;
		fdesc_mode = ft.getMode();
		fdesc_nlinks = 1;
		fdesc_device_id = 0;
		fdesc_crc = 0;
		
		fdesc_linkdata_offset = 0;
		fdesc_owner_offset = 0;
		fdesc_group_offset = 0;
		fdesc_dacl_offset = 0;
		fdesc_sacl_offset = 0;
		fdesc_dirinfo_offset = 0;
		fdesc_dirinfo_len = 0;
		
		setName(ft.getPathHandledName());
	}

	public FileDescriptor(ManifestInfo mi) throws DataFormatException {
		this();
		
		// Each receiving instance owns its Inflater, and append() reuses it so that later payloads
		// continue the same compressed stream.
		inflater = new Inflater();
		data = deflate(mi.getData().array());
	}
	
	public FileDescriptor()
	{
		Charset ch = Charset.forName("utf8");
		
		decoder = ch.newDecoder(); 
		decoder.onMalformedInput(CodingErrorAction.IGNORE);
		decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
	}
	
	public void append(ManifestInfo mi) throws DataFormatException {
		// These are bytes not yet parsed, such as the front of a record cut off at a payload
		// boundary, and they must stay ahead of the new bytes. For example, 10 leftover bytes plus
		// a payload inflating to 500 give a 510-byte merged buffer with the leftover first.
		int remaining = data.remaining();
		
		// inflate the input
		ByteBuffer more = deflate(mi.getData().array());
		
		// copy what is left from current buffer and the buffer we just read into the new buffer
		byte[] merged = new byte[remaining + more.limit()];
		
		data.get(merged, 0, remaining);
		// more.limit() equals its byte count because deflate() wraps its array from offset 0.
		more.get(merged, remaining, more.limit());
		
		// merged buffer is now the new data buffer
		data = ByteBuffer.wrap(merged);
	}

	// Inflates the compressed bytes, growing the output buffer chunk by chunk
	protected ByteBuffer deflate(byte[] compressed) throws DataFormatException {
		// The output goes into a 32768-byte array. While the stream is not finished, the array
		// grows by another CHUNK_SIZE, the filled part is copied over, and inflation continues
		// into the new tail. For example, 70000 output bytes fill 32768, then 65536, then add 4464
		// and finish, giving a buffer with limit 70000.
		inflater.setInput(compressed);
		
		byte[] buffer = new byte[CHUNK_SIZE];
		int length = inflater.inflate(buffer);
		
		while (!inflater.finished()) {
			byte[] biggerBuffer = new byte[length + CHUNK_SIZE];
			
			System.arraycopy(buffer, 0, biggerBuffer, 0, length);
			buffer = biggerBuffer;
			
			int nextChunk = inflater.inflate(buffer, length, CHUNK_SIZE);
			
			// A zero return means nothing more came from this input, so the loop stops with the
			// bytes so far instead of spinning; the stream goes on with the next appended payload.
			if (nextChunk == 0) break;
			length += nextChunk;
		}
		
		return ByteBuffer.wrap(buffer, 0, length);
	}
	
	public boolean getNextDescriptor() throws CharacterCodingException  
	{
		// do we have enough for next header?
		if (data.remaining() < 4) return false;
		
		// mark() lets both early exits rewind to the start of the record, so an incomplete record
		// is parsed again once append() adds more bytes.
		data.mark();
		
		fdesc_length = data.getInt();
		
		// A length below the fixed header cannot hold the fields. The position is rewound before
		// throwing, so the record stays unread in data.
		if (fdesc_length < FILE_DESC_LENGTH) {
			data.reset();
			
			throw new IllegalStateException("Invalid file descriptor length " + fdesc_length);
		}
		
    	// The 4 length bytes are already consumed, hence fdesc_length - 4; for example, an 80-byte
    	// record needs 76 more bytes.
    	if (data.remaining() < fdesc_length - 4) {
			data.reset();
			
    		return false;
    	}
    	
    	fdesc_version = data.get();
    	fdesc_type = data.get();
    	fdesc_chkp_candidate = data.get();
    	fdesc_sync_dir = data.get();
    	fdesc_sequence= data.getInt();
    	fdesc_atime= data.getInt();
    	fdesc_mtime= data.getInt();
    	fdesc_ex_attributes= data.getInt();
    	fdesc_size= data.getLong();
    	fdesc_inode= data.getLong();
    	fdesc_mode = data.getShort();
        fdesc_nlinks = data.getShort();
        fdesc_device_id = data.getInt();
    	fdesc_crc= data.getInt();
       	fdesc_linkdata_offset= data.getShort();
       	fdesc_owner_offset= data.getShort();
       	fdesc_group_offset= data.getShort();
       	fdesc_dacl_offset= data.getShort();
       	fdesc_sacl_offset= data.getShort();
       	fdesc_dirinfo_offset= data.getShort();
       	fdesc_dirinfo_len= data.getInt();
    	
    	// data sits after header in buffer
    	//   name is followed by NUL chars
    	//     then link info, owner, group, DACL, SACL, dir info

    	byte[] name = new byte[fdesc_length - FILE_DESC_LENGTH];
    	int length;
    	
    	// This consumes every byte after the header up to the record length, padding and any
    	// trailing data included, so the next call starts at the next record; for an 80-byte
    	// record that is 12 bytes.
    	data.get(name);
    	
    	// name ends at the first NUL
    	for (length = 0; length < name.length && name[length] != 0; length++);
    	
        // Only the bytes before the first NUL form the name, so a.txt followed by seven zero bytes
        // decodes to a.txt.
        fdesc_name = decoder.decode(ByteBuffer.wrap(name, 0, length)).toString();
        
		return true;
	}

	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);

		// The name is sent with exactly one NUL terminator appended.
		byte[] decodedName = (fdesc_name + "\0").getBytes("UTF-8");
		
		fdesc_length = FILE_DESC_LENGTH + decodedName.length;
		
		// Pad file descriptor so that it is always a multiple of 8 bytes
		int roundedLength = fdesc_length;
		// Rounds up to a multiple of 8. A 5-byte name plus NUL gives 74, and (74 + 7) & ~7 = 80,
		// so 6 zero bytes of padding follow.
		roundedLength = (roundedLength + 7) & ~7;
		
		// The padded size goes on the wire, while fdesc_length keeps the unpadded value, such as
		// 74, that getLength() returns.
		dos.writeInt(roundedLength);
		dos.write(fdesc_version);
		dos.write(fdesc_type);
		dos.write(fdesc_chkp_candidate);
		dos.write(fdesc_sync_dir);
		dos.writeInt(fdesc_sequence);
		dos.writeInt(fdesc_atime);
		dos.writeInt(fdesc_mtime);
		dos.writeInt(fdesc_ex_attributes);
		dos.writeLong(fdesc_size);
		dos.writeLong(fdesc_inode);
		// writeShort keeps only the low 16 bits of the int mode.
		dos.writeShort(fdesc_mode);
		dos.writeShort(fdesc_nlinks);
		dos.writeInt(fdesc_device_id);
		dos.writeInt(fdesc_crc);
		dos.writeShort(fdesc_linkdata_offset);
		dos.writeShort(fdesc_owner_offset);
		dos.writeShort(fdesc_group_offset);
		dos.writeShort(fdesc_dacl_offset);
		dos.writeShort(fdesc_sacl_offset);
		dos.writeShort(fdesc_dirinfo_offset);
		dos.writeInt(fdesc_dirinfo_len);
		dos.write(decodedName);
		
		int paddingSize = roundedLength - fdesc_length;
		byte[] padding = new byte[paddingSize];
		
		dos.write(padding);

	    dos.flush();
	    dos.close();
	    
	    return bos.toByteArray();
	}
	
	public int getLength() {
		return fdesc_length;
	}
	public byte getVersion() {
		return fdesc_version;
	}
	public void setVersion(byte fdesc_version) {
		this.fdesc_version = fdesc_version;
	}
	public byte getType() {
		return fdesc_type;
	}
	public void setType(byte fdesc_type) {
		this.fdesc_type = fdesc_type;
	}
	public byte getChkp_candidate() {
		return fdesc_chkp_candidate;
	}
	public void setChkp_candidate(byte fdesc_chkp_candidate) {
		this.fdesc_chkp_candidate = fdesc_chkp_candidate;
	}
	public byte getSync_dir() {
		return fdesc_sync_dir;
	}
	public void setSync_dir(byte fdesc_sync_dir) {
		this.fdesc_sync_dir = fdesc_sync_dir;
	}
	public int getSequence() {
		return fdesc_sequence;
	}
	public void setSequence(int fdesc_sequence) {
		this.fdesc_sequence = fdesc_sequence;
	}
	public int getAtime() {
		return fdesc_atime;
	}
	public void setAtime(int fdesc_atime) {
		this.fdesc_atime = fdesc_atime;
	}
	public int getMtime() {
		return fdesc_mtime;
	}
	public void setMtime(int fdesc_mtime) {
		this.fdesc_mtime = fdesc_mtime;
	}
	public int getEx_attributes() {
		return fdesc_ex_attributes;
	}
	public void setEx_attributes(int fdesc_ex_attributes) {
		this.fdesc_ex_attributes = fdesc_ex_attributes;
	}
	public long getSize() {
		return fdesc_size;
	}
	public void setSize(long fdesc_size) {
		this.fdesc_size = fdesc_size;
	}
	public long getInode() {
		return fdesc_inode;
	}
	public void setInode(long fdesc_inode) {
		this.fdesc_inode = fdesc_inode;
	}
	public int getMode() {
		return fdesc_mode;
	}
	public void setMode(short fdesc_mode) {
		this.fdesc_mode = fdesc_mode;
	}
    public short getNlinks() {
        return fdesc_nlinks;
    }
    public void setNlinks(short fdesc_nlinks) {
        this.fdesc_nlinks = fdesc_nlinks;
    }
	public int getDevice_id() {
		return fdesc_device_id;
	}
	public void setDevice_id(int fdesc_device_id) {
		this.fdesc_device_id = fdesc_device_id;
	}
	public int getCrc() {
		return fdesc_crc;
	}
	public void setCrc(int fdesc_crc) {
		this.fdesc_crc = fdesc_crc;
	}
	public short getLinkdata_offset() {
		return fdesc_linkdata_offset;
	}
	public void setLinkdata_offset(short fdesc_linkdata_offset) {
		this.fdesc_linkdata_offset = fdesc_linkdata_offset;
	}
	public short getOwner_offset() {
		return fdesc_owner_offset;
	}
	public void setOwner_offset(short fdesc_owner_offset) {
		this.fdesc_owner_offset = fdesc_owner_offset;
	}
	public short getGroup_offset() {
		return fdesc_group_offset;
	}
	public void setGroup_offset(short fdesc_group_offset) {
		this.fdesc_group_offset = fdesc_group_offset;
	}
	public short getDacl_offset() {
		return fdesc_dacl_offset;
	}
	public void setDacl_offset(short fdesc_dacl_offset) {
		this.fdesc_dacl_offset = fdesc_dacl_offset;
	}
	public short getSacl_offset() {
		return fdesc_sacl_offset;
	}
	public void setSacl_offset(short fdesc_sacl_offset) {
		this.fdesc_sacl_offset = fdesc_sacl_offset;
	}
	public short getDirinfo_offset() {
		return fdesc_dirinfo_offset;
	}
	public void setDirinfo_offset(short fdesc_dirinfo_offset) {
		this.fdesc_dirinfo_offset = fdesc_dirinfo_offset;
	}
	public int getDirinfo_len() {
		return fdesc_dirinfo_len;
	}
	public void setDirinfo_len(int fdesc_dirinfo_len) {
		this.fdesc_dirinfo_len = fdesc_dirinfo_len;
	}
	public String getName() {
		return fdesc_name;
	}
	public void setName(String fdesc_name) {
		this.fdesc_name = fdesc_name;
	}
	
	/**
	 * Lists every field declared by the runtime class via reflection, including the static
	 * constants and the buffer, inflater and decoder. With getClass(), a subclass would list only
	 * its own fields. On an access failure the field name is still appended with no value, and the
	 * stack trace is printed.
	 */
	@Override
	public String toString() {
    	StringBuilder sb = new StringBuilder("file_header:");
		Field[] fields = getClass().getDeclaredFields();
		
		for (Field field: fields) {
			try {
				sb.append(" " + field.getName() + "=");
				sb.append(field.get(this));
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	
		return sb.toString();
	}
}
