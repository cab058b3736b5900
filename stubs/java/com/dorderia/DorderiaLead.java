// Stand-in for the Dorderia marketing SDK's lead: a person's fields, as JSON.
package com.dorderia;

import com.dorderia.errors.MktoException;

import org.json.JSONException;
import org.json.JSONObject;

public class DorderiaLead {

    private final JSONObject fields = new JSONObject();

    private void put(String key, String value) throws MktoException {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            throw new MktoException(e.getMessage());
        }
    }

    public void setEmail(String email) throws MktoException {
        put("email", email);
    }

    public void setFirstName(String firstName) throws MktoException {
        put("firstName", firstName);
    }

    public void setLastName(String lastName) throws MktoException {
        put("lastName", lastName);
    }

    public void setAddress(String address) throws MktoException {
        put("address", address);
    }

    public void setCity(String city) throws MktoException {
        put("city", city);
    }

    public void setState(String state) throws MktoException {
        put("state", state);
    }

    public void setPostalCode(String postalCode) throws MktoException {
        put("postalCode", postalCode);
    }

    public void setGender(String gender) throws MktoException {
        put("gender", gender);
    }

    public void setBirthDay(String birthDay) throws MktoException {
        put("dateOfBirth", birthDay);
    }

    public void setCustomField(String key, String value) throws MktoException {
        if (key == null || key.isEmpty()) {
            throw new MktoException("Invalid field name");
        }
        put(key, value);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
