/*
 * Stand-in for the bank-gateway host: marks a statement query that also serves past dates.
 */
package kd.ebg.aqap.business.detail.atomic;

public interface IHisDetail {
}
