package pl.com.galnolix.petrol.pcmclient;

/** The result the client writes to the file's RESULT line; its ordinal is the numeric code. */
enum ResultCode {
    OK, ARGS, FILE, COMMUNICATION
}
