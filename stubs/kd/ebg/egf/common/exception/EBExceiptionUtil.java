/*
 * Stand-in for the bank-gateway host: builds the service exceptions the plug-in throws.
 */
package kd.ebg.egf.common.exception;

public class EBExceiptionUtil {
    public static EBServiceException serviceException(String message) {
        return new EBServiceException(message, null);
    }

    public static EBServiceException serviceException(String message, Throwable cause) {
        return new EBServiceException(message, cause);
    }

    public static EBServiceException serviceException(Throwable cause) {
        return new EBServiceException(cause.getMessage(), cause);
    }
}
