/*
 * Stand-in for the bank-gateway host: one payment, with the fields the plug-in reads and the
 * results it writes back (state, bank status and message, amounts, bank reference).
 */
package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;

public class PaymentInfo {
    private String accCountry;
    private String accNo;
    private BigDecimal actualAmount;
    private BigDecimal amount;
    private String bankDetailSeqId;
    private String bankRefID;
    private String bankVersionID;
    private String beneEmail;
    private String beneFPSId;
    private LocalDateTime bookingTime;
    private String contractNo;
    private String currency;
    private String emails;
    private String exContract;
    private String exchangeCurrency;
    private String explanation;
    private String exchangeRate;
    private String implClassName;
    private String incomeAccName;
    private String incomeAccNo;
    private String incomeAddress;
    private String incomeBankLocalClearingBranchCode;
    private String incomeBankLocalClearingCode;
    private String incomeCity;
    private String incomeCnaps;
    private String incomeCountry;
    private String mobiles;
    private String packageId;
    private String payActualAmount;
    private String payCurrency;
    private String payeeBankCode;
    private String payerFeeAccNo;
    private String payerFeeCurrency;
    private String payerFeeType;
    private String subBizType;
    private String useCN;
    private String bankStatus;
    private String bankMsg;
    private PaymentState state;
    private String stateMsg;
    private boolean bookPay;
    /** The payee's bank is the payer's bank. */
    private boolean sameBank;
    /** The payee is paid in another currency than the payer's account. */
    private boolean diffCurrency;
    /** The host's system fields of the payment, by name. */
    private Map<String, String> sysFields = new HashMap<>();

    public String getAccCountry() {
        return accCountry;
    }

    public String getAccNo() {
        return accNo;
    }

    public BigDecimal getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(BigDecimal actualAmount) {
        this.actualAmount = actualAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public String getBankRefID() {
        return bankRefID;
    }

    public void setBankRefID(String bankRefID) {
        this.bankRefID = bankRefID;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public String getBeneEmail() {
        return beneEmail;
    }

    public String getBeneFPSId() {
        return beneFPSId;
    }

    public LocalDateTime getBookingTime() {
        return bookingTime;
    }

    public String getContractNo() {
        return contractNo;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEmails() {
        return emails;
    }

    public String getExContract() {
        return exContract;
    }

    public String getExchangeCurrency() {
        return exchangeCurrency;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getImplClassName() {
        return implClassName;
    }

    public void setImplClassName(String implClassName) {
        this.implClassName = implClassName;
    }

    public String getIncomeAccName() {
        return incomeAccName;
    }

    public String getIncomeAccNo() {
        return incomeAccNo;
    }

    public String getIncomeAddress() {
        return incomeAddress;
    }

    public String getIncomeBankLocalClearingBranchCode() {
        return incomeBankLocalClearingBranchCode;
    }

    public String getIncomeBankLocalClearingCode() {
        return incomeBankLocalClearingCode;
    }

    public String getIncomeCity() {
        return incomeCity;
    }

    public String getIncomeCnaps() {
        return incomeCnaps;
    }

    public String getIncomeCountry() {
        return incomeCountry;
    }

    public String getMobiles() {
        return mobiles;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPayActualAmount() {
        return payActualAmount;
    }

    public void setPayActualAmount(String payActualAmount) {
        this.payActualAmount = payActualAmount;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public String getPayeeBankCode() {
        return payeeBankCode;
    }

    public String getPayerFeeAccNo() {
        return payerFeeAccNo;
    }

    public String getPayerFeeCurrency() {
        return payerFeeCurrency;
    }

    public String getPayerFeeType() {
        return payerFeeType;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public String getUseCN() {
        return useCN;
    }

    public String getBankStatus() {
        return bankStatus;
    }

    public void setBankStatus(String bankStatus) {
        this.bankStatus = bankStatus;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    public PaymentState getState() {
        return state;
    }

    public void setState(PaymentState state) {
        this.state = state;
    }

    public String getStateMsg() {
        return stateMsg;
    }

    public void setStateMsg(String stateMsg) {
        this.stateMsg = stateMsg;
    }

    public boolean isBookPay() {
        return bookPay;
    }

    public void setBookPay(boolean bookPay) {
        this.bookPay = bookPay;
    }

    public boolean is2SameBank() {
        return sameBank;
    }

    public boolean isDiffCurrency() {
        return diffCurrency;
    }

    public Map<String, String> getSysFields() {
        return sysFields;
    }
}
