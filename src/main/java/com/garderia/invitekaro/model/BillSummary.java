/*
 * Computes and shows a checkout bill from a list of CardOffer items, an optional subscription
 * Plan, a coupon and an optional wallet deduction. setItems and applyCoupon fill the totals,
 * recalculate derives the pay and effective prices from them, and updateViews writes each amount
 * into the bound view, rounded to whole units. bindView must come first for anything to show:
 * updateViews does nothing without a view, and toggleWallet does nothing until updateViews has
 * looked up the wallet label. setSubscription belongs before setItems, because each item's
 * discount and cashback come from the plan when one is set.
 */
package com.garderia.invitekaro.model;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.DividerHalfView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillSummary {

  public interface SummaryListener {
    void onSummaryClick(BillSummary billSummary);
  }

  private double subtotal;
  private double discount;
  private double cashback;
  private double payPrice;
  private double effectivePrice;
  private double walletLimit;
  private double walletUsed;
  private boolean hasDiscount;
  private View view;
  private ConstraintLayout detailView;
  private CardView cardView;
  private DividerHalfView leftDivider;
  private DividerHalfView rightDivider;
  private boolean couponApplied;
  private boolean expanded;
  private Plan subscription;
  private TextView walletText;
  private boolean useWallet;
  private SummaryListener listener;
  private View.OnClickListener walletClickListener;

  /**
   * Clears the per-item sums only; walletUsed, hasDiscount and couponApplied keep their values.
   */
  private void resetTotals() {
    subtotal = discount = cashback = payPrice = effectivePrice = 0;
  }

  /**
   * Discounts cannot push the pay price below zero; the plan price is then added unless the plan
   * is featured. Example: subtotal 500, discount 100, no plan, walletUsed 0 and cashback 50 give
   * payPrice 400 and effectivePrice 350.
   */
  private void recalculate() {
    payPrice = subtotal >= discount ? subtotal - discount : 0;
    if (subscription != null && !subscription.isFeatured()) {
      payPrice += subscription.getDisplayPrice();
    }
    effectivePrice = payPrice + walletUsed - cashback;
  }

  private void updateViews() {
    if (view != null) {
      Context context = view.getContext();
      Resources resources = context.getResources();
      String headerText;
      if (subscription != null) {
        // Amounts are rounded half up by adding 0.5 before truncating to int, so 349.5 shows as
        // 350.
        headerText = resources.getString(R.string.plan_bill_header,
            subscription.getPeriod(),
            CurrencyConverter.formatPrice(context, (int)(effectivePrice + 0.5), true));
      } else {
        headerText = resources.getString(R.string.bill_header,
            CurrencyConverter.formatPrice(context, (int)(effectivePrice + 0.5), true));
      }
      ((TextView)view.findViewById(R.id.header)).setText(headerText);

      ((TextView)view.findViewById(R.id.checkout_price)).setText(
          CurrencyConverter.formatPrice(context, (int)(subtotal + 0.5), true));

      ((TextView)view.findViewById(R.id.discount_price)).setText(
          CurrencyConverter.formatPrice(context, (int)(discount + 0.5), true));

      ((TextView)view.findViewById(R.id.cashback_price)).setText(
          CurrencyConverter.formatPrice(context, (int)(cashback + 0.5), true));

      // The wallet label is looked up on every refresh, and the stored click listener is attached
      // to it again each time.
      walletText = view.findViewById(R.id.wallet_text);
      walletText.setOnClickListener(walletClickListener);
      walletText.setText(useWallet ? R.string.remove_wallet : R.string.use_wallet);

      ((TextView)view.findViewById(R.id.wallet_price)).setText(
          CurrencyConverter.formatPrice(context, (int)(walletUsed + 0.5), true));

      ((TextView)view.findViewById(R.id.pay_price)).setText(
          CurrencyConverter.formatPrice(context, (int)(payPrice + 0.5), true));

      ((TextView)view.findViewById(R.id.effective_price)).setText(
          CurrencyConverter.formatPrice(context, (int)(effectivePrice + 0.5), true));
    }
  }

  /**
   * A coupon counts only when there is no plan or its applicability mentions "subscription";
   * couponApplied is never cleared, so after one such coupon later ones apply even with a plan.
   * Percentages are capped at 100: value 20 on subtotal 500 gives discount 100. Any other type is
   * a flat amount. The coupon replaces the item discount and clears cashback. type must not be
   * null.
   */
  public boolean applyCoupon(String type, double value, String applicability) {
    if (subscription == null || (applicability != null && applicability.contains("subscription"))) {
      couponApplied = true;
    }
    if (couponApplied) {
      if (type.equals("percentage")) {
        if (value > 100) {
          value = 100;
        }
        discount = subtotal * value * 0.01;
      } else {
        discount = value;
      }
      cashback = 0;
      recalculate();
      updateViews();
    }
    return couponApplied;
  }

  public boolean hasDiscount() {
    return hasDiscount;
  }

  public double getCashback() {
    return cashback;
  }

  public Plan getSubscription() {
    return subscription;
  }

  public int getPayPrice() {
    return (int)(payPrice + 0.5);
  }

  public int getWalletUsed() {
    return (int)(walletUsed + 0.5);
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * A null list leaves the sums at zero and skips the view refresh. With a plan, each offer is
   * first rewritten by applySubscription and its plan discount and plan cashback are summed;
   * otherwise its own discount total and wallet amount are summed. hasDiscount turns true once any
   * offer is discounted.
   */
  public void setItems(List<CardOffer> items) {
    resetTotals();
    if (items == null) {
      return;
    }
    for (CardOffer offer : items) {
      subtotal += offer.getPrice();
      if (subscription != null) {
        offer.applySubscription(subscription);
        discount += offer.getCashbackAmount();
        cashback += offer.getCashbackValue();
      } else {
        discount += offer.getDiscountTotal();
        cashback += offer.getWalletAmount();
      }
      if (!hasDiscount) {
        hasDiscount = offer.isDiscounted();
      }
    }
    recalculate();
    updateViews();
  }

  public void setListener(SummaryListener listener) {
    this.listener = listener;
  }

  public void setWalletClickListener(View.OnClickListener listener) {
    this.walletClickListener = listener;
    if (walletText != null) {
      walletText.setOnClickListener(listener);
    }
  }

  public void setSubscription(JSONObject plan) throws JSONException {
    subscription = plan != null ? new Plan(plan) : null;
  }

  public void bindView(View view) {
    this.view = view;
    if (view != null) {
      cardView = view.findViewById(R.id.card);
      cardView.setOnClickListener(v -> {
        if (listener != null) {
          listener.onSummaryClick(this);
        }
      });
      leftDivider = view.findViewById(R.id.left_div);
      rightDivider = view.findViewById(R.id.right_div);
      detailView = view.findViewById(R.id.detail_view);
      // The expanded state starts from whether the layout currently shows the detail panel.
      expanded = detailView.getVisibility() == View.VISIBLE;
    }
  }

  public void setWalletLimit(double limit) {
    walletLimit = limit;
  }

  /**
   * Flips the state and, when a view is bound, tints the card and both dividers with the matching
   * color and shows or hides the details.
   */
  public boolean toggleExpanded() {
    expanded = !expanded;
    if (cardView != null) {
      int bgColor = cardView.getContext().getResources()
          .getColor(expanded ? R.color.dark_orange_clicked : R.color.dark_orange);
      cardView.setCardBackgroundColor(bgColor);
      leftDivider.setDividerColor(bgColor);
      rightDivider.setDividerColor(bgColor);
    }
    if (detailView != null) {
      detailView.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
    return expanded;
  }

  public void toggleWallet() {
    if (walletText != null) {
      if (useWallet) {
        walletText.setText(R.string.use_wallet);
      } else {
        walletText.setText(R.string.remove_wallet);
      }
      useWallet = !useWallet;
      if (useWallet) {
        // Wallet use is capped at the current pay price: with a limit of 150 and pay price 400,
        // 150 is used; with a limit of 600, 400 is used.
        walletUsed = walletLimit > payPrice ? payPrice : walletLimit;
        payPrice -= walletUsed;
      } else {
        payPrice += walletUsed;
        walletUsed = 0;
      }
      recalculate();
      updateViews();
    }
  }

}
