/*
 * Stand-in for the bank-gateway host: the base of statement queries, giving a fresh connection
 * factory.
 */
package kd.ebg.aqap.business.detail.atomic;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public abstract class AbstractDetailImpl implements IDetail {
    @Override
    public ConnectionFactory getConnectionFactory() {
        return new ConnectionFactory();
    }
}
