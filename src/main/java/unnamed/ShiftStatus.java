package unnamed;

/** The state of a shift: open, cleared (the cashier's account settled) or closed with its day. */
public enum ShiftStatus {
    SHIFT_STATUS_OPEN, SHIFT_STATUS_CLEARED, SHIFT_STATUS_DAY_CLOSED
}
