package cn.jalnevo;

/**
 * The type Theta application exception will be thrown
 */
public class ThetaApplicationException extends Exception {
    /**
     * ThetaApplicationException.
     * Throw the exception received as handled.
     * 
     * @param e Exception
     */
    public ThetaApplicationException(Exception e) {
        // The detail message becomes e.toString(), as with Exception(Throwable).
        super(e);
    }

    /**
     * ThetaApplicationException with a message.
     * 
     * @param message reason of the exception
     */
    public ThetaApplicationException(String message) {
        super(message);
    }

    /**
     * ThetaApplicationException with a message and a cause.
     * 
     * @param message reason of the exception
     * @param e cause
     */
    public ThetaApplicationException(String message, Exception e) {
        super(message, e);
    }
}
