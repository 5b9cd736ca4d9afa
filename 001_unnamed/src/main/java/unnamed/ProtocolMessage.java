package unnamed;

import java.util.LinkedList;
import java.util.List;

import unnamed.MessageCodec.ProtocolVersion;
import unnamed.TlvParser.Tlv;

/**
 * A protocol message: every header field is stored in the Header, and the TLV parameters plus an
 * optional encrypted session key are kept beside it.
 */
public final class ProtocolMessage {

	/**
	 * Every header value is read from and written to this object; getHeader hands out the same
	 * instance, so changes made through it show in the getters.
	 */
	private Header header;
	
	/**
	 * Kept in order of addition; the list is handed out live by getParams.
	 */
	private List<TlvParser.Tlv> params = new LinkedList<Tlv>();
	
	/**
	 * Package-visible and set only through setEncryptedSessionKey; null until then, and stored by
	 * reference.
	 */
	byte[] encryptedSessionKey;

	/**
	 * The given header is adopted as is; its command code and auth mode can then not be changed,
	 * because their setters are private.
	 */
	public ProtocolMessage(Header header) {
		this.header = header;
	}
	
	public ProtocolMessage(ProtocolVersion version, int commandCode
		, boolean encrypted, AuthMode authMode) {
		// Command code and auth mode have private setters, so they are fixed once
		// the message is built.
		this.header = new Header(version);
		this.setCommandCode(commandCode);
		this.setEncrypted(encrypted);
		this.setAuthMode(authMode);
	}
	
	/**
	 * Only command code, encryption flag and auth mode are set here; direction, source,
	 * destination and status are not.
	 */
	public ProtocolMessage(ProtocolVersion version, MessageType msgType) {
		this.header = new Header(version);
		this.setCommandCode(msgType.getCode());
		// The encryption flag is taken from isMacProtected, so a message type's MAC setting also
		// decides the encryption flag.
		this.setEncrypted(msgType.isMacProtected());
		this.setAuthMode(msgType.getAuthMode());
	}
	
	/**
	 * @return the direction
	 */
	public final MessageDirection getDirection() {
		return header.getDirection();
	}

	/**
	 * @param direction the direction to set
	 */
	public final void setDirection(MessageDirection direction) {
		this.header.setDirection(direction);
	}

	/**
	 * @return the params
	 */
	public final List<Tlv> getParams() {
		return params;
	}

	/**
	 * @param params the params to set
	 */
	public final void setParams(List<Tlv> params) {
		// Copies into the existing list rather than adopting the caller's, so references from
		// getParams stay valid.
		this.params.clear();
		// Must not be passed getParams() itself: the clear would empty that same list before the
		// copy, leaving no params.
		this.params.addAll(params);
	}
	
	public final void addParam(ParameterId tag, Object value) {
		// Appends without looking for the tag, so the same tag may occur more than once; finders
		// return the first.
		this.params.add(new Tlv(tag, value));
	}

	/**
	 * @return the version
	 */
	public final ProtocolVersion getVersion() {
		return header.getVersion();
	}

	/**
	 * @param version the version to set
	 */
	public final void setVersion(ProtocolVersion version) {
		this.header.setVersion(version);
	}

	/**
	 * @return whether the data block is encrypted
	 */
	public final boolean isEncrypted() {
		return header.isEncrypted();
	}

	/**
	 * @param encrypted whether the data block is encrypted
	 */
	public final void setEncrypted(boolean encrypted) {
		this.header.setEncrypted(encrypted);
	}

	/**
	 * @return the commandStatus
	 */
	public final ResultCode getCommandStatus() {
		return header.getCommandStatus();
	}

	/**
	 * @param commandStatus the commandStatus to set
	 */
	public final void setCommandStatus(ResultCode commandStatus) {
		this.header.setCommandStatus(commandStatus);
	}

	/**
	 * @return the commandCode
	 */
	public final int getCommandCode() {
		return header.getCommandCode();
	}

	/**
	 * @param commandCode the commandCode to set
	 */
	private void setCommandCode(int commandCode) {
		this.header.setCommandCode(commandCode);
	}

	/**
	 * @return the destination
	 */
	public final Origin getDestination() {
		return header.getDestination();
	}

	/**
	 * @param destination the destination to set
	 */
	public final void setDestination(Origin destination) {
		this.header.setDestination(destination);
	}

	/**
	 * @return the source
	 */
	public final Origin getSource() {
		return header.getSource();
	}

	/**
	 * @param source the source to set
	 */
	public final void setSource(Origin source) {
		this.header.setSource(source);
	}

	/**
	 * @return the authMode
	 */
	public final AuthMode getAuthMode() {
		return header.getAuthMode();
	}

	/**
	 * @param authMode the authMode to set
	 */
	private void setAuthMode(AuthMode authMode) {
		this.header.setAuthMode(authMode);
	}

	/**
	 * @return protocol header
	 */
	public final Header getHeader() {
		return this.header;
	}
	
	/**
	 * Stores the reference; passing null resets it.
	 */
	public final void setEncryptedSessionKey(byte[] encryptedSessionKey) {
		this.encryptedSessionKey = encryptedSessionKey;
	}
	
	@Override
	public final String toString() {
		// 100 is only a starting capacity; the builder grows when the header text is longer.
		StringBuilder res = new StringBuilder(100);
		// The header's text is followed straight by "TL:" and the count of parameters.
		res.append("M: ").append(this.header).append("TL:").append(params.size());
		return res.toString();
	}
}
