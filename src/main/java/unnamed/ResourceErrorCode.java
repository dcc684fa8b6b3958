package unnamed;

/** Why a resource lookup failed. */
public enum ResourceErrorCode {
    RESOURCE_NOT_FIND
}
