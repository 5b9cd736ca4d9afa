package unnamed;

/**
 * Exit reasons distinguished only by identity; the constants carry no data.
 */
public enum ExitReason {
    /**
     * ordinal() follows this order: DO_EXIT 0, ALERT 1, DO_UPDATE 2.
     */
    DO_EXIT,
    ALERT,
    DO_UPDATE;
}
