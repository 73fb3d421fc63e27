/*
 * Holds the style, layout and text settings of a card design (colors, font, transform, shadow,
 * margins, texts, two display flags and an image URI) and passes them between Android components
 * as a Parcelable. All fields except the title are public and set directly. The parcel writes and
 * reads the fields in one fixed order that differs from their declaration order.
 */
package com.garderia.invitekaro.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class CardTemplate implements Parcelable {

  public int backgroundColor;
  public int accentColor;
  public int textColor;
  public int fontSize;
  public String fontFamily;
  public float alpha;
  public float rotation;
  public float scaleX;
  public float scaleY;
  public float pivotY;
  public float pivotX;
  public float translationX;
  public float translationY;
  public float elevation;
  public float shadowRadius;
  public float shadowDy;
  public float strokeWidth;
  public int marginTop;
  public int marginStart;
  public int marginEnd;
  public float cornerRadius;
  public int templateId;
  private String title;
  public String subtitle;
  public String greeting;
  public String caption;
  public String footer;
  public String signature;
  public boolean showLogo;
  public boolean showMap;
  public Uri imageUri;

  public CardTemplate() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * The write order here is the read order of the Parcel constructor, field for field. Adding,
   * removing or reordering a field means changing both, or later values land in the wrong fields.
   * Note that marginStart comes before marginTop and pivotY comes after the translations.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.backgroundColor);
    dest.writeInt(this.accentColor);
    dest.writeInt(this.textColor);
    dest.writeInt(this.fontSize);
    dest.writeInt(this.marginStart);
    dest.writeInt(this.marginTop);
    dest.writeInt(this.marginEnd);
    // The URI is written as a nested Parcelable and may be null.
    dest.writeParcelable(this.imageUri, flags);
    // Each flag is stored as a single byte, 1 for true and 0 for false.
    dest.writeByte(this.showLogo ? (byte) 1 : (byte) 0);
    dest.writeByte(this.showMap ? (byte) 1 : (byte) 0);
    dest.writeString(this.fontFamily);
    dest.writeString(this.subtitle);
    dest.writeString(this.title);
    dest.writeString(this.greeting);
    dest.writeString(this.footer);
    dest.writeString(this.signature);
    dest.writeString(this.caption);
    dest.writeFloat(this.scaleX);
    dest.writeFloat(this.scaleY);
    dest.writeFloat(this.rotation);
    dest.writeFloat(this.alpha);
    dest.writeFloat(this.pivotX);
    dest.writeFloat(this.translationX);
    dest.writeFloat(this.translationY);
    dest.writeFloat(this.pivotY);
    dest.writeFloat(this.elevation);
    dest.writeFloat(this.cornerRadius);
    dest.writeFloat(this.strokeWidth);
    dest.writeFloat(this.shadowRadius);
    dest.writeFloat(this.shadowDy);
    dest.writeInt(this.templateId);
  }

  /**
   * Reads in exactly the order writeToParcel wrote; any nonzero flag byte counts as true.
   */
  protected CardTemplate(Parcel in) {
    this.backgroundColor = in.readInt();
    this.accentColor = in.readInt();
    this.textColor = in.readInt();
    this.fontSize = in.readInt();
    this.marginStart = in.readInt();
    this.marginTop = in.readInt();
    this.marginEnd = in.readInt();
    // Uri's class loader lets the nested Parcelable be recreated.
    this.imageUri = in.readParcelable(Uri.class.getClassLoader());
    this.showLogo = in.readByte() != 0;
    this.showMap = in.readByte() != 0;
    this.fontFamily = in.readString();
    this.subtitle = in.readString();
    this.title = in.readString();
    this.greeting = in.readString();
    this.footer = in.readString();
    this.signature = in.readString();
    this.caption = in.readString();
    this.scaleX = in.readFloat();
    this.scaleY = in.readFloat();
    this.rotation = in.readFloat();
    this.alpha = in.readFloat();
    this.pivotX = in.readFloat();
    this.translationX = in.readFloat();
    this.translationY = in.readFloat();
    this.pivotY = in.readFloat();
    this.elevation = in.readFloat();
    this.cornerRadius = in.readFloat();
    this.strokeWidth = in.readFloat();
    this.shadowRadius = in.readFloat();
    this.shadowDy = in.readFloat();
    this.templateId = in.readInt();
  }

  public static final Parcelable.Creator<CardTemplate> CREATOR = new Parcelable.Creator<CardTemplate>() {
    @Override
    public CardTemplate createFromParcel(Parcel source) {
      return new CardTemplate(source);
    }

    @Override
    public CardTemplate[] newArray(int size) {
      return new CardTemplate[size];
    }
  };
}
