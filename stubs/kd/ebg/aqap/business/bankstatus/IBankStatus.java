/*
 * Stand-in for the bank-gateway host: a bank's table of status codes.
 */
package kd.ebg.aqap.business.bankstatus;

import java.util.List;

public interface IBankStatus {
    List<Status> getStatusList();

    /** The status with this code, or null when the table has none. */
    default Status get(String code) {
        for (Status status : getStatusList()) {
            if (status.getStatusCode().equals(code)) {
                return status;
            }
        }
        return null;
    }
}
