/*
 * Request methods for the HTTP client; names are passed straight to setRequestMethod.
 */
package unnamed;

enum HttpMethod {GET, POST}
