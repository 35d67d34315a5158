/*
 * Keeps one PayLoginAccess for each bank login. searchLock gives the access of the current
 * request's login, from EBContext.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.ticket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.egf.common.context.EBContext;

public class PayLoginAccessManager {
    private static final Map<String, PayLoginAccess> ACCESSES = new ConcurrentHashMap<>();

    public static PayLoginAccess searchLock() {
        EBContext context = EBContext.getContext();
        String key = context.getCustomID() + "_" + context.getBankLoginID();
        return ACCESSES.computeIfAbsent(key, k -> new PayLoginAccess());
    }
}
