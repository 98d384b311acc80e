/*
 * Receiver for fields, each given as a one-byte tag and its value bytes.
 */
package fentario.android.common;

public interface ITLVParser {
	public void ParseTLVField(byte tag, byte[] value);
}
