package unnamed;

/** The state of an import request, by its code: a new one waits to be imported. */
public enum ImportMode {
    epsNowy(0);

    private final int code;

    ImportMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
