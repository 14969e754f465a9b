/*
 * Maps five specific native error codes to HTTP status 429, 404, 403, 401 or 400; every other code
 * gives null.
 */
package app.stream;

public final class HttpStatusMapper {
    public static final HttpStatusMapper INSTANCE = new HttpStatusMapper();

    public final Integer toHttpStatus(int errorCode) {
        return switch (errorCode) {
            case -959591672 -> 429;
            case -875574520 -> 404;
            case -858797304 -> 403;
            case -825242872 -> 401;
            case -808465656 -> 400;
            default -> null;
        };
    }
}
