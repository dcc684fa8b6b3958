package unnamed;

/** Which program runs: the POS or the back-office administration (PosAdmin). */
public enum ApplicationMode {
    Pos, PosAdmin
}
