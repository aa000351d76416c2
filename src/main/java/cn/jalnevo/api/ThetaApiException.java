package cn.jalnevo.api;

/**
 * Failure of a call to the web service: an HTTP status with the service's error code, or the
 * exception that stopped the call (status 0).
 */
public class ThetaApiException extends Exception {
    private int status;
    private String code;

    /**
     * @param e Exception that stopped the call
     */
    public ThetaApiException(Exception e) {
        super(e);
    }

    /**
     * @param status HTTP status of the response
     */
    public ThetaApiException(int status) {
        this(status, null);
    }

    /**
     * @param status HTTP status of the response
     * @param code error code given by the service
     */
    public ThetaApiException(int status, String code) {
        super("status : " + status + ", code : " + code);
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
