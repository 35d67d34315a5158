/*
 * Stand-in for the bank-gateway host: the plug-in service that gives each payment package its id.
 */
package kd.ebg.egf.common.framework.bank.api;

public interface IBankBatchSeqIDCreator {
    String getDeveloper();

    String getBizCode();

    String getBizDesc();

    String getBankBatchSeqID();
}
