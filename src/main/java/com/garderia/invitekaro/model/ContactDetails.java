/*
 * Holds one contact's email and phone as plain strings and tells whether both are missing.
 */
package com.garderia.invitekaro.model;

import com.garderia.invitekaro.AppUtils;

public class ContactDetails {
    private String email;

    public String getEmail() {
        return this.email;
    }

    public String getPhone() {
        return this.phone;
    }

    /**
     * A non-blank email settles it as not empty; otherwise only a null or blank phone makes it
     * empty.
     */
    public boolean isEmpty() {
        if (this.email != null && !AppUtils.isBlank(this.email)) {
            return false;
        }

        if (this.phone == null || AppUtils.isBlank(this.phone)) {
            return true;
        }

        return false;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    private String phone;
}
