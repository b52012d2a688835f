package app.exceptions;

/** No encoder could be configured for a production format; reported as MEDIA_ERROR_NO_ENCODER. */
public class EncoderException extends RuntimeException {
    public EncoderException(String message) {
        super(message);
    }
}
