/*
 * Stand-in for com.encoding.tlv.ByteSegment, a TLV helper of the maker that no package serves.
 * Only what CmsSignatureBuilder calls: a segment of a byte array holding one BER TLV, and
 * getValue() giving the TLV's value bytes (definite length, short or long form).
 */
package com.encoding.tlv;

import java.util.Arrays;

public class ByteSegment {
	private final byte[] data;
	private final int off;
	private final int len;

	public ByteSegment(byte[] data, int off, int len) {
		this.data = data;
		this.off = off;
		this.len = len;
	}

	public byte[] getValue() {
		int end = off + len;
		int p = off;
		// tag: one byte, or more when the low five bits are all set
		if ((data[p++] & 0x1F) == 0x1F) {
			while ((data[p++] & 0x80) != 0) {
			}
		}
		int length = data[p++] & 0xFF;
		if (length == 0x80) {
			throw new IllegalArgumentException("indefinite length");
		}
		if (length > 0x7F) {
			int n = length & 0x7F;
			length = 0;
			while (n-- > 0) {
				length = (length << 8) | (data[p++] & 0xFF);
			}
		}
		if (length < 0 || p + length > end) {
			throw new IllegalArgumentException("TLV longer than its segment");
		}
		return Arrays.copyOfRange(data, p, p + length);
	}
}
