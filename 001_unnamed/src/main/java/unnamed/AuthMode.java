/*
 * Three authentication modes, one of which MessageType attaches to each of its message types.
 */
package unnamed;

public enum AuthMode {
	NO, MAC, SHA_RSA
}
