package pl.com.galnolix.pos72db;

import unnamed.DateUtils;

/**
 * Numbers the change-log rows of one write: the stamp names the write (when it began and the sync
 * mode it ran in), the sequence orders the rows within it.
 */
public class Returns {

    public long sequence;

    private final String sequenceStamp;

    public Returns(int syncMode) {
        sequenceStamp = DateUtils.now().format("yyyyMMddHHmmssSSS") + "-" + syncMode;
    }

    /** Moves on to the next number. */
    public static void bump(Returns returns) {
        returns.sequence++;
    }

    public String getSequenceStamp() {
        return sequenceStamp;
    }
}
