package unnamed;

/**
 * Commands distinguished only by identity; the constants carry no data.
 */
public enum Command {
    DO_EXIT,
    ALERT,
    DO_UPDATE;
}
