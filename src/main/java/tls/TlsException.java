package tls;

import java.io.IOException;

/** A failure of the TLS transport below the TLS layer itself, such as a socket error. */
public class TlsException extends IOException {
    public TlsException(String message) {
        super(message);
    }

    public TlsException(String message, Throwable cause) {
        super(message, cause);
    }
}
