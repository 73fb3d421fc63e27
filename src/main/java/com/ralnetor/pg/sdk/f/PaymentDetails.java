/*
 * Mutable bean holding order, merchant, amount, currency and contact fields, read and written
 * through plain accessors. The fields are package-private, so code in this package can also set
 * them directly without going through the setters. Unlike PaymentRequest it has no callback URL
 * field, and every field is null until set.
 */
package com.ralnetor.pg.sdk.f;

public class PaymentDetails {
  String orderId;

  String merchantId;

  String merchantKey;

  String amount;

  String currency;

  String email;

  String phone;

  String productName;

  String description;

  public String getPhone() {
    return phone;
  }

  public String getDescription() {
    return description;
  }

  public String getEmail() {
    return email;
  }

  public String getProductName() {
    return productName;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getMerchantKey() {
    return merchantKey;
  }

  public String getMerchantId() {
    return merchantId;
  }

  public String getCurrency() {
    return currency;
  }

  public String getAmount() {
    return amount;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public void setMerchantKey(String merchantKey) {
    this.merchantKey = merchantKey;
  }

  public void setMerchantId(String merchantId) {
    this.merchantId = merchantId;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  /**
   * The amount is stored as the given String, with no parsing or format check.
   */
  public void setAmount(String amount) {
    this.amount = amount;
  }
}
