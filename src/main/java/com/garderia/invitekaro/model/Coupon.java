/*
 * Holds a coupon's id, code, title, description, image URL and expiry, and passes it between
 * Android components as a Parcelable: the id is written as a long, followed by the five strings in
 * a fixed order.
 */
package com.garderia.invitekaro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Coupon implements Parcelable {

  private long id;
  private String description;
  private String title;
  private String code;
  private String imageUrl;
  private String expiry;

  public Coupon() {
  }

  public long getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public String getCode() {
    return code;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getTitle() {
    return title;
  }

  public String getExpiry() {
    return expiry;
  }

  public void setId(long id) {
    this.id = id;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.id);
    dest.writeString(this.code);
    dest.writeString(this.title);
    dest.writeString(this.description);
    dest.writeString(this.imageUrl);
    dest.writeString(this.expiry);
  }

  /**
   * Reads fields back in the order writeToParcel wrote them; any mismatch shifts strings into the
   * wrong fields.
   */
  protected Coupon(Parcel in) {
    this.id = in.readLong();
    this.code = in.readString();
    this.title = in.readString();
    this.description = in.readString();
    this.imageUrl = in.readString();
    this.expiry = in.readString();
  }

  public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
    @Override
    public Coupon createFromParcel(Parcel source) {
      return new Coupon(source);
    }

    @Override
    public Coupon[] newArray(int size) {
      return new Coupon[size];
    }
  };
}
