/*
 * Holds one file attachment, with its name, path, MIME type, remote id and its selection, upload
 * and failure flags, and passes it between Android components as a Parcelable. setPath derives the
 * File object from the path and, when that file exists on disk, also the display name. Equality
 * and hashing use only the upload flag, name, MIME type and path. The parcel carries name, MIME
 * type, remote id, path and the upload flag, so file, selected and failed come back at their
 * defaults (null and false) after unparceling.
 */
package com.garderia.invitekaro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Objects;

public class Attachment implements Parcelable {

  private String name;
  /**
   * Built by setPath from the path string and not written to the parcel.
   */
  private File file;
  private String mimeType;
  private String remoteId;
  private String path;
  private boolean selected = false;
  private boolean uploaded = false;
  private boolean failed = false;

  public Attachment() {
  }

  public File getFile() {
    return file;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return name;
  }

  public String getMimeType() {
    return mimeType;
  }

  public boolean isUploaded() {
    return uploaded;
  }

  /**
   * Compares uploaded, name, mimeType and path only, matching hashCode below; file, remoteId,
   * selected and failed never affect equality.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || Attachment.class != obj.getClass()) return false;
    Attachment that = (Attachment) obj;
    return uploaded == that.uploaded &&
        Objects.equals(name, that.name) &&
        Objects.equals(mimeType, that.mimeType) &&
        Objects.equals(path, that.path);
  }

  public boolean isFailed() {
    return failed;
  }

  public boolean isSelected() {
    return selected;
  }

  @Override
  public int hashCode() {
    return Objects.hash(uploaded, name, mimeType, path);
  }

  public void setUploaded(boolean uploaded) {
    this.uploaded = uploaded;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  /**
   * new File(path) throws NullPointerException for a null path. The name is replaced only when the
   * file exists, so a name set earlier survives a path that does not yet point at a file.
   */
  public void setPath(String path) {
    this.path = path;
    this.file = new File(path);
    if (file.exists()) {
      name = file.getName();
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.name);
    dest.writeString(this.mimeType);
    dest.writeString(this.remoteId);
    dest.writeString(this.path);
    dest.writeByte(this.uploaded ? (byte) 1 : (byte) 0);
  }

  protected Attachment(Parcel in) {
    this.name = in.readString();
    this.mimeType = in.readString();
    this.remoteId = in.readString();
    this.path = in.readString();
    this.uploaded = in.readByte() != 0;
  }

  public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
    @Override
    public Attachment createFromParcel(Parcel source) {
      return new Attachment(source);
    }

    @Override
    public Attachment[] newArray(int size) {
      return new Attachment[size];
    }
  };
}
