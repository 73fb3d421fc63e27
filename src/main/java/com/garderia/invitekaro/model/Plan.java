/*
 * Builds one plan from a JSON object and exposes its prices, discount, cash back, period and
 * detail text, plus a selected flag that callers set for display.
 */
package com.garderia.invitekaro.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Plan {

        private String name;
        private double price;
        private int period;
        private double discount;
        private double displayPrice;
        private String detail;
        private double cashBack;
        /**
         * Not read from JSON; only setSelected changes it, so it starts false.
         */
        private boolean selected;
        private boolean featured;

        public Plan(JSONObject planObj) throws JSONException {
            // These reads only require id and planId to be present; a missing one throws
            // JSONException, and the values are not kept.
            planObj.getString("id");
            planObj.getString("planId");
            name  = planObj.getString("planName");
            JSONObject planType = planObj.getJSONObject("planType");
            // The display price comes from the nested planType object, not the top level.
            displayPrice = planType.getDouble("planDisplayPrice");
            price = planObj.getDouble("planPrice");
            period = planObj.getInt("planPeriod");
            discount = planObj.getDouble("planDiscount");
            detail = planObj.getString("planDetail");
            // Cash back is optional and stays 0.0 when the key is absent.
            if (planObj.has("planCashBack")) {
                cashBack = planObj.getDouble("planCashBack");
            }
        }

        public String getDetail() {
            return detail;
        }

        public double getDisplayPrice() {
            return displayPrice;
        }

        public int getPeriod() {
            return period;
        }

        public String getName() {
            return name;
        }

        public double getCashBack() {
            return cashBack;
        }

        public double getDiscount() {
            return discount;
        }

        public double getPrice() {
            return price;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isFeatured() {
            return featured;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
}
