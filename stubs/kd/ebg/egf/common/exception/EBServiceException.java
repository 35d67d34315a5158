/*
 * Stand-in for the bank-gateway host: the unchecked exception a service step throws.
 */
package kd.ebg.egf.common.exception;

public class EBServiceException extends RuntimeException {
    public EBServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
