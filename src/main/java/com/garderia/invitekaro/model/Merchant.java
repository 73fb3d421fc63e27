/*
 * Describes a merchant with a code, name, logo URL and an array of int values, one of which can be
 * selected by index, and passes it between components as a Parcelable. The selection is not
 * parceled, so a restored merchant has index -1 again.
 */
package com.garderia.invitekaro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Merchant implements Parcelable {

  private int[] values;
  private String code;
  private String name;
  private String logoUrl;
  /**
   * -1 means nothing is selected.
   */
  private int selectedIndex = -1;

  public Merchant() {
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public int[] getValues() {
    return values;
  }

  public String getLogoUrl() {
    return logoUrl;
  }

  public String getName() {
    return name;
  }

  public String getCode() {
    return code;
  }

  /**
   * Returns 0 when nothing is selected, otherwise the selected entry, so any non-negative index
   * must lie inside values: values {100, 200} with index 1 gives 200.
   */
  public int getSelectedValue() {
    return selectedIndex < 0 ? 0 : values[selectedIndex];
  }

  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }

  public void setValues(int[] values) {
    this.values = values;
  }

  /**
   * Logs the current name and the new URL at error level before storing the URL.
   */
  public void setLogoUrl(String logoUrl) {
    Log.e("BRLog", "name : " + this.name);
    Log.e("BRLog", "setLogoUrl ==> logoUrl : " + logoUrl);
    this.logoUrl = logoUrl;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setCode(String code) {
    this.code = code;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeIntArray(this.values);
    dest.writeString(this.code);
    dest.writeString(this.name);
    dest.writeString(this.logoUrl);
  }

  protected Merchant(Parcel in) {
    this.values = in.createIntArray();
    this.code = in.readString();
    this.name = in.readString();
    this.logoUrl = in.readString();
  }

  public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
    @Override
    public Merchant createFromParcel(Parcel source) {
      return new Merchant(source);
    }

    @Override
    public Merchant[] newArray(int size) {
      return new Merchant[size];
    }
  };
}
