/*
 * Carries one offer's display texts, icon string and amount, and can be passed between Android
 * components as a Parcelable; writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.garderia.invitekaro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Offer implements Parcelable {
    private String title;
    private String subtitle;
    private String footer;
    private double amount;
    private String icon;

    public Offer() {
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * Adds 0.5 and truncates, so 4.5 gives 5 and 4.49 gives 4 for non-negative amounts.
     */
    public int getAmountRounded() {
        return (int)(amount + 0.5);
    }

    public String getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order here is amount, title, subtitle, footer, icon; the Parcel constructor reads in
        // exactly this order, and a mismatch would shift every later field.
        parcel.writeDouble(amount);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeString(footer);
        parcel.writeString(icon);
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds each Offer through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Offer> CREATOR = new Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel parcel) {
             return new Offer(parcel);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    protected Offer(Parcel in) {
        amount = in.readDouble();
        title = in.readString();
        subtitle = in.readString();
        footer = in.readString();
        icon = in.readString();
    }
}
