package pl.com.galnolix.pcm72.pcmrepl;

/** Which quantities an export takes. */
public enum QuantityFilter {
    /** Positive quantities only. */
    TylkoDodatnie
}
