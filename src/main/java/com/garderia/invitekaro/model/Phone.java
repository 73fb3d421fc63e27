/*
 * Holds a phone number as national number and country code, with a label, a verified flag and a
 * local id. parseNumber fills the two parts from a libphonenumber PhoneNumber and getFullNumber
 * joins them.
 */
package com.garderia.invitekaro.model;

public class Phone {

  private long localId;
  private String nationalNumber;
  private String label;
  private String countryCode;
  private boolean verified;

  public Phone(long id) {
    this.localId = id;
  }

  /**
   * Returns null without a national number, and the bare national number without a country code;
   * country code 1 with national number 5550100 gives "+15550100".
   */
  public String getFullNumber() {
    if (nationalNumber == null) {
      return null;
    }
    if (countryCode == null) {
      return nationalNumber;
    }
    return "+" + countryCode + nationalNumber;
  }

  public long getLocalId() {
    return localId;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public String getNationalNumber() {
    return nationalNumber;
  }

  public String getLabel() {
    return label;
  }

  public String getDisplayNumber() {
    return nationalNumber;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Only the parts present in phoneNumber are overwritten; the numeric values become decimal
   * strings.
   */
  public void parseNumber(com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumber) {
    if (phoneNumber.hasNationalNumber()) {
      nationalNumber = "" + phoneNumber.getNationalNumber();
    }
    if (phoneNumber.hasCountryCode()) {
      countryCode = "" + phoneNumber.getCountryCode();
    }
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }
}
