/*
 * Collects an invoice's user, type, amount, cashback, currency, status and attached card JSON
 * objects, builds a request JSON with toJson, and passes part of its state between components as a
 * Parcelable. addCard queues cards, and toJson drains that queue while copying five fields from
 * each card, so each card goes into one JSON only. The parcel carries the contact strings,
 * amounts, coupon, type and currency. localId, status, numCards and the card queue are not carried
 * and come back at their defaults.
 */
package com.garderia.invitekaro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Invoice implements Parcelable {

    private long localId;
    private String serverId;
    private String userId;
    private String userName;
    private String isdCode;
    private String phone;
    /**
     * Starts at 0; it is public and also reachable through getStatus and setStatus.
     */
    public int status = 0;
    private double amount;
    private double cashback;
    private String type;
    private String currency;
    private Coupon coupon;
    public int numCards;
    /**
     * Created on the first addCard call and null until then.
     */
    private LinkedList<JSONObject> cards;

    public Invoice() {
    }

    public void addCard(JSONObject card) {
        if (cards == null) {
            cards = new LinkedList<>();
        }
        cards.add(card);
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public double getAmount() {
        return amount;
    }

    public double getCashback() {
        return cashback;
    }

    public String getCurrency() {
        return currency;
    }

    public long getLocalId() {
        return localId;
    }

    /**
     * At least one addCard must come first, because cards is null before that and poll would
     * throw. Each card must hold mintUid, mintPid, account, category and group, or getString
     * throws JSONException. poll removes each card, so a second call sends an empty cards array.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();

        root.put("userId", userId);
        root.put("invoiceType", type);
        root.put("amount", amount);

        JSONObject element = cards.poll();
        JSONArray cardArray = new JSONArray();
        while (element != null) {
            JSONObject card = new JSONObject();
            card.put("mintUid", element.getString("mintUid"));
            card.put("mintPid", element.getString("mintPid"));
            card.put("account", element.getString("account"));
            card.put("category", element.getString("category"));
            card.put("group", element.getString("group"));
            cardArray.put(card);

            element = cards.poll();
        }
        root.put("cards", cardArray);

        return root;
    }

    public String getServerId() {
        return serverId;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCashback(double cashbackAmount) {
        this.cashback = cashbackAmount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Leaves out the coupon and the card queue.
     */
    @Override
    public String toString() {
        return "Invoice{" +
                "isdCode='" + isdCode + '\'' +
                ", phone='" + phone + '\'' +
                ", userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", type='" + type + '\'' +
                ", currency='" + currency + '\'' +
                ", amount=" + amount +
                ", cashback=" + cashback +
                ", numCards=" + numCards +
                ", status=" + status +
                ", localId=" + localId +
                ", serverId='" + serverId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.isdCode);
        dest.writeString(this.phone);
        dest.writeString(this.userId);
        dest.writeString(this.serverId);
        dest.writeString(this.userName);
        dest.writeDouble(this.amount);
        dest.writeDouble(this.cashback);
        dest.writeParcelable(this.coupon, flags);
        dest.writeString(this.type);
        dest.writeString(this.currency);
    }

    protected Invoice(Parcel in) {
        this.isdCode = in.readString();
        this.phone = in.readString();
        this.userId = in.readString();
        this.serverId = in.readString();
        this.userName = in.readString();
        this.amount = in.readDouble();
        this.cashback = in.readDouble();
        // Coupon's class loader lets the nested Coupon be rebuilt through its CREATOR.
        this.coupon = in.readParcelable(Coupon.class.getClassLoader());
        this.type = in.readString();
        this.currency = in.readString();
    }

    public static final Parcelable.Creator<Invoice> CREATOR = new Parcelable.Creator<Invoice>() {
        @Override
        public Invoice createFromParcel(Parcel source) {
            return new Invoice(source);
        }

        @Override
        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };
}
