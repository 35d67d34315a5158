/*
 * Stand-in for the bank-gateway host: the states a payment can be in.
 */
package kd.ebg.aqap.common.entity.biz.status;

public enum PaymentState {
    UNKNOWN, SUBMITED, FAIL, SUCCESS
}
