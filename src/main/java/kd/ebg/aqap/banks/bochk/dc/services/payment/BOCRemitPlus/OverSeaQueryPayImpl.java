/*
 * Status query of BOCRemitPlus payments: the TransferEnquiry of LocalBankTransQueryPayImpl, in
 * batches as large as OverSeaPayImpl's.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.BOCRemitPlus;

import kd.ebg.aqap.banks.bochk.dc.services.payment.LocalBankTrans.LocalBankTransQueryPayImpl;

public class OverSeaQueryPayImpl extends LocalBankTransQueryPayImpl {
    @Override
    public int getBatchSize() {
        return 50;
    }
}
