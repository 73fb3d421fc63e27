/*
 * Prices one card from a JSON entry that wraps the card under "card" together with its category
 * and group. It keeps a deal-of-the-day discount, values from wallet rules, and subscription
 * discount and cashback, which BillSummary reads and sums.
 */
package com.garderia.invitekaro.model;

import android.content.Context;

import com.garderia.invitekaro.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CardOffer {

  private JSONObject card;
  private String category;
  private String group;
  private double price;
  private double walletAmount;
  private double cashbackAmount;
  private double cashbackValue;
  private double discountTotal;
  private boolean discounted;

  /**
   * price is assigned before computeDiscount runs, because the discount is a percentage of it.
   */
  public CardOffer(JSONObject card) throws JSONException {
    this.card = card.getJSONObject("card");
    this.category = card.getString("category");
    this.group = card.getString("group");
    this.price = this.card.getDouble("price");
    discountTotal += computeDiscount(this.card);
  }

  /**
   * Applies only when "dotd" is true, "discount" is positive and "date" equals today formatted as
   * dd/MM/yyyy: price 400 with discount 25 gives 100. discounted is set here but never cleared.
   */
  private double computeDiscount(JSONObject card) throws JSONException {
    int discPercent = card.optBoolean("dotd") ? card.optInt("discount") : 0;
    double discPrice = 0;
    if (discPercent > 0) {
      String cardDate = card.getString("date").trim();
      if (cardDate.equals(AppUtils.formatCurrentDate("dd/MM/yyyy"))) {
        discPrice = price * discPercent / 100.0;
        discounted = true;
      }
    }
    return discPrice;
  }

  /**
   * Element 0 of the rule values becomes the wallet amount and element 1 is added to the discount.
   * Resetting to the day's discount first means a repeated call rebuilds the total instead of
   * adding the rule discount twice.
   */
  public void applyRules(Context context, JSONObject rules) throws JSONException {
    double[] walletDiscount = AppUtils.getDiscountValues(context, rules, category, price);
    walletAmount = walletDiscount[0];
    if (discountTotal > 0) {
      discountTotal = 0;
      discountTotal += computeDiscount(card);
    }
    discountTotal += walletDiscount[1];
  }

  public boolean applySubscription(Plan plan) {
    if (plan == null) {
      cashbackAmount = cashbackValue = 0;
      return false;
    }
    // Both are percentages of price: price 400 with plan discount 10 and cashback 5 gives 40 and
    // 20.
    cashbackAmount = price * plan.getDiscount() * 0.01;
    cashbackValue = price * plan.getCashBack() * 0.01;
    return true;
  }

  public double getWalletAmount() {
    return walletAmount;
  }

  public String getCategory() {
    return category;
  }

  public double getDiscountTotal() {
    return discountTotal;
  }

  public String getGroup() {
    return group;
  }

  public double getCashbackValue() {
    return cashbackValue;
  }

  public double getCashbackAmount() {
    return cashbackAmount;
  }

  public double getPrice() {
    return price;
  }

  public boolean isDiscounted() {
    return discounted;
  }
}
