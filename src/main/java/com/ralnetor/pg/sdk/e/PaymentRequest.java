/*
 * Carries one payment's order, merchant, amount, currency, contact and callback details as an
 * immutable object built through the nested Builder. The builder's setters store values and return
 * the builder for chaining. build() copies those values into a new PaymentRequest, then hands the
 * builder to EventTracker before returning the request. No field is checked, so any value that was
 * never set stays null.
 */
package com.ralnetor.pg.sdk.e;

import com.ralnetor.pg.sdk.EventTracker;

public class PaymentRequest {
  private final String orderId;

  private final String merchantId;

  private final String merchantKey;

  private final String amount;

  private final String currency;

  private final String email;

  private final String phone;

  private final String callbackUrl;

  private final String description;

  private final String productName;

  /**
   * Copies every builder field at construction time. Later setter calls on the same builder do not
   * change a request that has already been built.
   */
  public PaymentRequest(Builder builder) {
    orderId = builder.orderId;
    merchantId = builder.merchantId;
    merchantKey = builder.merchantKey;
    amount = builder.amount;
    currency = builder.currency;
    email = builder.email;
    phone = builder.phone;
    callbackUrl = builder.callbackUrl;
    description = builder.description;
    productName = builder.productName;
  }

  public String getAmount() {
    return amount;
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

  public String getOrderId() {
    return orderId;
  }

  public String getPhone() {
    return phone;
  }

  public String getEmail() {
    return email;
  }

  public String getProductName() {
    return productName;
  }

  public String getDescription() {
    return description;
  }

  public String getCallbackUrl() {
    return callbackUrl;
  }

  /**
   * Mutable, chainable holder. One builder can produce several requests, and each one is a
   * snapshot of the builder's values at that build() call.
   */
  public static class Builder {
    private String orderId;

    private String merchantId;

    private String merchantKey;

    private String amount;

    private String currency;

    private String email;

    private String phone;

    private String callbackUrl;

    private String description;

    private String productName;

    public PaymentRequest build() {
      PaymentRequest request = new PaymentRequest(this);
      // EventTracker receives the builder itself, not the new request, and this call runs after
      // the request exists. An exception thrown here stops build() from returning the request.
      EventTracker.getInstance().track(this);
      return request;
    }

    public Builder setAmount(String amount) {
      this.amount = amount;
      return this;
    }

    public Builder setMerchantKey(String merchantKey) {
      this.merchantKey = merchantKey;
      return this;
    }

    public Builder setMerchantId(String merchantId) {
      this.merchantId = merchantId;
      return this;
    }

    public Builder setCurrency(String currency) {
      this.currency = currency;
      return this;
    }

    public Builder setOrderId(String orderId) {
      this.orderId = orderId;
      return this;
    }

    public Builder setPhone(String phone) {
      this.phone = phone;
      return this;
    }

    public Builder setEmail(String email) {
      this.email = email;
      return this;
    }

    public Builder setProductName(String productName) {
      this.productName = productName;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setCallbackUrl(String callbackUrl) {
      this.callbackUrl = callbackUrl;
      return this;
    }
  }
}
