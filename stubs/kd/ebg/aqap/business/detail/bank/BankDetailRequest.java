/*
 * Stand-in for the bank-gateway host: a statement query for one account, currency and date range.
 */
package kd.ebg.aqap.business.detail.bank;

import java.time.LocalDate;

import kd.ebg.egf.common.model.bank.BankAcnt;

public class BankDetailRequest {
    private BankAcnt acnt;
    private String bankCurrency;
    private LocalDate startDate;
    private LocalDate endDate;
    private Header header = new Header();

    public BankAcnt getAcnt() {
        return acnt;
    }

    public String getBankCurrency() {
        return bankCurrency;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public Header getHeader() {
        return header;
    }

    /** Who asks: the bank version and the customer. */
    public static class Header {
        private String bankVersionID;
        private String customerID;

        public String getBankVersionID() {
            return bankVersionID;
        }

        public String getCustomerID() {
            return customerID;
        }
    }
}
