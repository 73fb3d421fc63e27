/*
 * Models one invite event and converts it to and from JSON. The JSON constructor reads ids, date,
 * a nested preference object and a contacts array, keeping only phone numbers libphonenumber
 * judges valid, keyed by national number. toContactsJson and toPreferenceJson write the contacts
 * and preference parts back with the key names the constructor reads, so both sides must change
 * together.
 */
package com.garderia.invitekaro.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteEvent {
    private int schedule;
    private String title;
    private String message;
    private String hostName;
    private String eventDate;
    /**
     * Starts at 3; neither constructor nor any setter in this class changes it.
     */
    private int maxContacts = 3;
    private androidx.collection.SimpleArrayMap<String, Phone> contacts;

    private String id;

    private String ownerUid;
    public InviteEvent() {
    }

    /**
     * A null field yields a fresh empty map that is not stored, so entries put into it are lost.
     */
    public androidx.collection.SimpleArrayMap<String, Phone> getContacts() {
        if (contacts == null) {
            return new androidx.collection.SimpleArrayMap<>();
        }
        return contacts;
    }

    /**
     * Each entry becomes an object with firstName from the label, phoneNo from the display number
     * and countryCode, in map order.
     */
    public JSONArray toContactsJson() throws JSONException {
        JSONArray contactsList = new JSONArray();
        for (int i = 0, length = contacts.size(); i < length; i++) {
            Phone phone = contacts.valueAt(i);
            JSONObject obj = new JSONObject();
            obj.put("firstName", phone.getLabel());
            obj.put("phoneNo", phone.getDisplayNumber() );
            obj.put("countryCode", phone.getCountryCode());
            contactsList.put(obj);
        }
        return contactsList;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getHostName() {
        return hostName;
    }

    public String getOwnerUid() {
        return ownerUid;
    }

    public String getMessage() {
        return message;
    }

    public int getMaxContacts() {
        return maxContacts;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null message is written as an empty string so the message key is always present alongside
     * schedule.
     */
    public JSONObject toPreferenceJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("message", message == null? "" : message);
        obj.put("schedule", schedule);
        return obj;
    }

    public String getId() {
        return id;
    }

    public int getSchedule() {
        return schedule;
    }

    /**
     * Only values of 2 or more count as scheduled; 0 and 1 both read as not scheduled.
     */
    public boolean isScheduled() {
        return schedule > 1;
    }

    public void setContacts(androidx.collection.SimpleArrayMap<String, Phone> contacts) {
        this.contacts = contacts;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setOwnerUid(String ownerUid) {
        this.ownerUid = ownerUid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSchedule(int schedule) {
        this.schedule = schedule;
    }

    /**
     * getString, getJSONObject, getInt and getJSONArray throw JSONException on a missing key, so
     * id, mintUid, eventDate, preference with message and schedule, and contacts are required;
     * title and hostName are not read.
     */
    public InviteEvent(JSONObject eventsJson) throws JSONException {
        this.id = eventsJson.getString("id");

        this.ownerUid = eventsJson.getString("mintUid");

        eventDate = eventsJson.getString("eventDate");

        JSONObject prefs = eventsJson.getJSONObject("preference");

        message = prefs.getString("message");

        schedule = prefs.getInt("schedule");

        com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

        contacts = new androidx.collection.SimpleArrayMap<>();
        JSONArray contactList = eventsJson.getJSONArray("contacts");
        for (int i = 0, length = contactList.length(); i < length; i++) {
            JSONObject contactObject = contactList.getJSONObject(i);
            Phone number = new Phone(-1L);
            number.setLabel(contactObject.getString("firstName"));
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneProto = new com.google.i18n.phonenumbers.Phonenumber.PhoneNumber();
            // optInt and optLong give 0 for a missing or non-numeric field, which then fails the
            // validity check and the contact is skipped.
            phoneProto.setCountryCode(contactObject.optInt("countryCode"));
            phoneProto.setNationalNumber(contactObject.optLong("phoneNo"));
            boolean isValidNumber = phoneUtil.isValidNumber(phoneProto);
            if (isValidNumber) {
                number.parseNumber(phoneProto);
                // A later contact with the same national number replaces the earlier one.
                contacts.put(number.getNationalNumber(), number);
            }
        }
    }
}
