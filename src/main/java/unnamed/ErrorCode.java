package unnamed;

/** Why a customer lookup failed, where the caller tells the cases apart. */
public enum ErrorCode {
    LICENSE_PLATE_NOT_FOUND
}
