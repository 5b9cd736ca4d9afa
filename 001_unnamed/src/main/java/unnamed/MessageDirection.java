/*
 * The constants carry no code field, so only their name and ordinal identify them.
 */
package unnamed;

public enum MessageDirection {

    REQUEST, RESPONSE
}
