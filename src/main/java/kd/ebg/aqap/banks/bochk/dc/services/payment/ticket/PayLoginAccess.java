/*
 * The right of one bank login to talk to the bank: only one request of a login packs and sends at
 * a time. getToken takes it and waits while another request holds it; unavailableRelease gives it
 * back and throws a service exception when the caller does not hold it.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.ticket;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PayLoginAccess {
    private Thread holder;

    public synchronized void getToken() {
        while (holder != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw EBExceiptionUtil.serviceException(e);
            }
        }
        holder = Thread.currentThread();
    }

    public synchronized void unavailableRelease() {
        if (holder != Thread.currentThread()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未持有访问票，无法释放。",
                    "PayLoginAccess_0", "ebg-aqap-banks-bochk-dc", new Object[0]));
        }
        holder = null;
        notifyAll();
    }
}
