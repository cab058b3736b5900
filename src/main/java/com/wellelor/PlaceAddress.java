/*
 * Serializable holder for one address: city, state, postal code, country, street, two address
 * lines, and a latitude and longitude. Each field has a plain getter and setter with no checks.
 */
package com.wellelor;

import java.io.Serializable;

public class PlaceAddress implements Serializable
{
    /**
     * String fields stay null until their setter runs.
     */
    private String city;
    private String state;
    /**
     * Both coordinates are 0.0 until set, which looks the same as a real point at 0,0. No range is
     * enforced.
     */
    private double latitude;
    private double longitude;
    /**
     * street, line1 and line2 are separate values; setting one neither changes nor checks the
     * others.
     */
    private String street;
    private String zipCode;
    private String country;
    private String line2;
    private String line1;

    public String getCity()
    {
        return city;
    }

    public String getState()
    {
        return state;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getStreet()
    {
        return street;
    }

    public String getZipCode()
    {
        return zipCode;
    }

    public String getCountry() { return country; }

    public String getLine2() { return line2; }

    public String getLine1() { return line1; }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCountry(String country){ this.country = country; }

    public void setLine2(String line2){ this.line2 = line2; }

    public void setLine1(String line1){ this.line1 = line1; }

}
