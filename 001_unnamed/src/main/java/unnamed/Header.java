package unnamed;

import java.io.IOException;
import java.io.InputStream;

import unnamed.MessageCodec.ProtocolException;
import unnamed.MessageCodec.ProtocolVersion;

/**
 * The 16-byte message header. parseHeader fills every field from the wire; the constructor leaves
 * defaults of REQUEST, CLIENT to CLIENT, code 0 and status OK.
 */
public final class Header {

	/**
	 * Protocol version.
	 */
	private ProtocolVersion version;
	
	/**
	 * Auth flag indicates whether message authentication header is included.
	 */
	private AuthMode authMode;
	
	/**
	 * Request or response.
	 */
	private MessageDirection direction = MessageDirection.REQUEST;

	/**
	 * Indicates whether the data block is encrypted.
	 */
	private boolean encrypted;
	
	/**
	 * Session key flag: an encrypted session key follows the header.
	 */
	private boolean sessionKeyFlag;
	
	private Origin destination = Origin.CLIENT;
	
	private Origin source = Origin.CLIENT;
		
	private int commandCode = 0;
	
	private ResultCode commandStatus = ResultCode.OK;
	
	private long sequenceNumber;
	
	private int dataLength;
	
	private byte[] rawHeader;

	Header(ProtocolVersion version) {
		this.version = version;
	}
	
	/**
	 * Parses protocol version specific protocol header.
	 * 
	 * @param is InputStream
	 * @param version ProtocolVersion
	 * @return Header
	 * @throws ProtocolException
	 */
	public static Header parseHeader(InputStream is, ProtocolVersion version)
		throws ProtocolException {
		Header header = new Header(version);
		int headerLen = 0x10;
		// Byte 0 is the version, supplied by the caller and not read again, so only 15 bytes come
		// from the stream.
		header.rawHeader = new byte[headerLen];
		//
		// Byte 0: Version
		//
		header.rawHeader[0] = (byte) version.getCode();
		try {
			// Uses the array readFully returns, which is not assumed to be the one passed in.
			header.rawHeader = MessageCodec.readFully(header.rawHeader, 1, headerLen - 1,
					is, MessageCodec.timeout, MessageCodec.pollInterval);
		} catch (IOException e) {
			throw new ProtocolException("IOException, when reading the protocol header."
				, CodecErrorCode.IO_HEADER, e);
		}
		
		//
		// Byte 2: Command type
		//
		int bits = header.rawHeader[2] & 0xFF;
		// Bit 0 of byte 2 chooses MAC authentication and bit 1 marks a response; other bits are
		// ignored.
		header.authMode = (bits & 0x01) == 0x01 ? AuthMode.MAC : AuthMode.NO;
		header.direction = (bits & 0x02) == 0x02 ? MessageDirection.RESPONSE
			: MessageDirection.REQUEST;
		
		//
		// Byte 3: Flags
		//
		bits = header.rawHeader[3] & 0xFF;
		header.encrypted = (bits & 0x01) == 0x01;
		header.sessionKeyFlag = (bits & 0x02) == 0x02;
		// Destination:
		int destination = (bits & 0x1C) >> 2;
		if (destination == Origin.CLIENT.getCode()) {
			header.destination = Origin.CLIENT;
		} else if (destination == Origin.DEVICE.getCode()) {
			header.destination = Origin.DEVICE;
		} else if (destination == Origin.APP_SDK.getCode()) {
			header.destination = Origin.APP_SDK;
		} else if (destination == Origin.SSMS.getCode()) {
			header.destination = Origin.SSMS;
		} else if (destination == Origin.BID_REQUESTER.getCode()) {
			header.destination = Origin.BID_REQUESTER;
		} else {
			throw new ProtocolException("Unknown destination detected.", CodecErrorCode.INVALID_DESTINATION);
		}
		// Source:
		int source = (bits & 0xE0) >> 5;
		if (source == Origin.CLIENT.getCode()) {
			header.source = Origin.CLIENT;
		} else if (source == Origin.DEVICE.getCode()) {
			header.source = Origin.DEVICE;
		} else if (source == Origin.APP_SDK.getCode()) {
			header.source = Origin.APP_SDK;
		} else if (source == Origin.SSMS.getCode()) {
			header.source = Origin.SSMS;
		} else if (source == Origin.BID_REQUESTER.getCode()) {
			header.source = Origin.BID_REQUESTER;
		} else {
			throw new ProtocolException("Unknown source detected.", CodecErrorCode.INVALID_SOURCE);
		}
		
		//
		// Bytes 4, 5: Command code
		//
		header.commandCode = ((header.rawHeader[4] & 0xFF) << 8)
			| (header.rawHeader[5] & 0xFF);
		
		//
		// Byte 6: Command status
		//
		byte statusCode = header.rawHeader[6];
		ResultCode resultCode = ResultCode.fromCode(statusCode);
		if (resultCode == null) {
			throw new ProtocolException("Invalid command status: " + statusCode
				, CodecErrorCode.INVALID_COMMANDSTATUS);
		}
		header.commandStatus = resultCode;
		
		//
		// Bytes 8..11: Sequence number
		//
		header.sequenceNumber = (((long) header.rawHeader[8] & 0xFF) << 24)
			| (((long) header.rawHeader[9] & 0xFF) << 16)
			| (((long) header.rawHeader[10] & 0xFF) << 8)
			| ((long) header.rawHeader[11] & 0xFF);
		
		//
		// Bytes 12, 13: Data Length
		//
		header.dataLength = ((header.rawHeader[12] & 0xFF) << 8)
			| (header.rawHeader[13] & 0xFF);
		
		return header;
	}
	
	/**
	 * @return the version
	 */
	public final ProtocolVersion getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public final void setVersion(ProtocolVersion version) {
		this.version = version;
	}

	/**
	 * @return the authMode
	 */
	public final AuthMode getAuthMode() {
		return authMode;
	}

	/**
	 * @param authMode the authMode to set
	 */
	public final void setAuthMode(AuthMode authMode) {
		this.authMode = authMode;
	}

	/**
	 * @return the direction
	 */
	public final MessageDirection getDirection() {
		return direction;
	}

	/**
	 * @param direction the direction to set
	 */
	public final void setDirection(MessageDirection direction) {
		this.direction = direction;
	}

	/**
	 * @return whether the data block is encrypted
	 */
	public final boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * @param encrypted whether the data block is encrypted
	 */
	public final void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * @return the sessionKeyFlag
	 */
	public final boolean hasSessionKey() {
		return sessionKeyFlag;
	}

	/**
	 * @return the destination
	 */
	public final Origin getDestination() {
		return destination;
	}

	/**
	 * @param destination the destination to set
	 */
	public final void setDestination(Origin destination) {
		this.destination = destination;
	}

	/**
	 * @return the source
	 */
	public final Origin getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public final void setSource(Origin source) {
		this.source = source;
	}

	/**
	 * @return the commandCode
	 */
	public final int getCommandCode() {
		return commandCode;
	}

	/**
	 * @param commandCode the commandCode to set
	 */
	public final void setCommandCode(int commandCode) {
		this.commandCode = commandCode;
	}

	/**
	 * @return the commandStatus
	 */
	public final ResultCode getCommandStatus() {
		return commandStatus;
	}

	/**
	 * @param commandStatus the commandStatus to set
	 */
	public final void setCommandStatus(ResultCode commandStatus) {
		this.commandStatus = commandStatus;
	}

	/**
	 * @return the sequenceNumber
	 */
	public final long getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * @return the dataLength
	 */
	public final int getDataLength() {
		return dataLength;
	}

	/**
	 * @return the rawHeader
	 */
	public final byte[] getRawHeader() {
		return rawHeader;
	}

	@Override
	public final String toString() {
		StringBuilder res = new StringBuilder(60);
		// Shows the code in hex next to the name MessageType.fromCode gives it; source and
		// destination print as source->destination.
		res.append('[')
			.append(this.getClass().getSimpleName())
			.append(": cmd=0x")
			.append(Integer.toHexString(this.commandCode))
			.append('(')
			.append(MessageType.fromCode(this.commandCode))
			.append(") mode=")
			.append(this.direction.name())
			.append(' ')
			.append(this.source)
			.append("->")
			.append(this.destination)
			.append(']');
		return res.toString();
	}
}
