/*
 * Stand-in for the bank-gateway host: the base of status queries, giving a fresh connection
 * factory.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public abstract class AbstractQueryPayImpl implements IQueryPay {
    @Override
    public ConnectionFactory getConnectionFactory() {
        return new ConnectionFactory();
    }
}
