package pl.com.galnolix.pcm72.pcmrepl;

/** The kinds of exchange files a shop takes as import requests. */
public enum ImportType {
    KontrahentImport
}
