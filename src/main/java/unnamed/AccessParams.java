package unnamed;

/** The access data a terminal session is opened with. */
public class AccessParams {
}
