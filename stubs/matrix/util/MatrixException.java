package matrix.util;

/** Stand-in for the server's checked exception: a command or a connection failed. */
public class MatrixException extends Exception {
    public MatrixException(String message) {
        super(message);
    }
}
