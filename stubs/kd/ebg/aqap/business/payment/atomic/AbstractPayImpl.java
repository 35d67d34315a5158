/*
 * Stand-in for the bank-gateway host: the base of pay classes, giving a fresh connection factory.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public abstract class AbstractPayImpl implements IPay {
    @Override
    public ConnectionFactory getConnectionFactory() {
        return new ConnectionFactory();
    }
}
