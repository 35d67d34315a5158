/*
 * Stand-in for the bank-gateway host: the bank account a request is made for.
 */
package kd.ebg.egf.common.model.bank;

public class BankAcnt {
    private String accNo;
    private String accName;
    private String bankName;
    private String country;
    private String currency;

    public String getAccNo() {
        return accNo;
    }

    public String getAccName() {
        return accName;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }
}
