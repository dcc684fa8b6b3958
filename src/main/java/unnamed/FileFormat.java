package unnamed;

/** The format of an exchange file, by its code in the import requests. */
public enum FileFormat {
    epfPCM5(5);

    private final int code;

    FileFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
