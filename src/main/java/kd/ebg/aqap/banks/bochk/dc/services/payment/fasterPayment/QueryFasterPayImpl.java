/*
 * Status query of faster payments: the TransferEnquiry of LocalBankTransQueryPayImpl, in batches
 * as large as FastPayImpl's.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.fasterPayment;

import kd.ebg.aqap.banks.bochk.dc.services.payment.LocalBankTrans.LocalBankTransQueryPayImpl;

public class QueryFasterPayImpl extends LocalBankTransQueryPayImpl {
    @Override
    public int getBatchSize() {
        return 50;
    }
}
