/*
 * Mutable holder for one currency's code, symbol, display label, rate and fee, filled through
 * setters; it computes nothing from these values.
 */
package com.garderia.invitekaro.model;

public class CurrencyInfo {

    /**
     * Rate and fee start at 0.0, so an unset value cannot be told apart from a real zero.
     */
    private double rate;
    private String label;
    private String symbol;
    private String currencyCode;
    private double fee;

    public double getRate() {
        return rate;
    }

    public String getLabel() {
        return label;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public double getFee() {
        return fee;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }
}
