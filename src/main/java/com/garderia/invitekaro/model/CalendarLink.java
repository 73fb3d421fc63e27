/*
 * Builds a Google Calendar event-template URL from dates, venue and a second address line, and
 * appends labelled calendar and map links to share text. buildCalendarUrl stores the long URL it
 * returns, so appendCalendarText can fall back to that URL when no short URL has been set.
 */
package com.garderia.invitekaro.model;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.R;

public class CalendarLink {

  private String shortUrl;
  private String mapUrl;
  private String longUrl;
  private String dates;
  private String venue;
  private String addressLine2;

  /**
   * Prefers the short URL over the long one and appends nothing when both are blank.
   */
  public void appendCalendarText(Resources res, StringBuilder builder) {
    if (!AppUtils.isBlank(shortUrl)) {
      builder.append(res.getString(R.string.cal_url_desc)).append("\n").append(shortUrl);
    } else if (!AppUtils.isBlank(longUrl)) {
      builder.append(res.getString(R.string.cal_url_desc)).append("\n").append(longUrl);
    }
  }

  /**
   * Uses the literal word "venue" in the label when no venue is set.
   */
  public void appendMapText(Resources res, StringBuilder builder) {
    if (!AppUtils.isBlank(mapUrl)) {
      builder.append(res.getString(R.string.map_url_desc, AppUtils.isBlank(venue) ? "venue" : venue)).append("\n").append(mapUrl);
    }
  }

  /**
   * Venue and address are each encoded and joined by an encoded space into one location parameter:
   * venue "Hall A" with address "Main St" gives "&location=Hall%20A%20Main%20St". With only an
   * address, that address alone becomes the location. dates and details are appended as given,
   * without encoding.
   */
  public String buildCalendarUrl(String details) {
    String location = "";
    if (!AppUtils.isBlank(venue)) {
      location = "&location=" + Uri.encode(venue);
    }
    if (!AppUtils.isBlank(location)) {
      location += AppUtils.isBlank(addressLine2) ? "" : ("%20" + Uri.encode(addressLine2));
    } else {
      location += AppUtils.isBlank(addressLine2) ? "" : ("&location=" + Uri.encode(addressLine2));
    }
    String urlParams = (AppUtils.isBlank(dates) ? "" : ("&dates=" + dates)) + location;
    String description = AppUtils.isBlank(details) ? "" : "&details=" + details;
    longUrl = "https://calendar.google.com/calendar/render?action=TEMPLATE&text=Invitation" + urlParams + description;
    return longUrl;
  }

  public void setAddressLine2(String addressLine2) {
    this.addressLine2 = addressLine2;
  }

  public void setMapUrl(String mapUrl) {
    this.mapUrl = mapUrl;
  }

  public void setShortUrl(String shortUrl) {
    this.shortUrl = shortUrl;
    Log.e("CalUrl", "shortUrl : " + shortUrl);
    Log.e("CalUrl", "longUrl : " + longUrl);
  }

  public void setDates(String dates) {
    this.dates = dates;
  }

  public void setVenue(String venue) {
    this.venue = venue;
  }
}
