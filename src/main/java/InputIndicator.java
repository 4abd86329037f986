/**
 * The abc, ABC or 123 mark of the open field. since is the time it was last shown, 0 when hidden;
 * the canvas hides it two seconds later.
 */
public final class InputIndicator {

    /**
     * A single value shared by all sessions.
     */
    static long since = 0L;
}
