/*
 * Holds one bundle's price data (currency, float price, number of moles and ssid), each field read
 * and written through plain getters and setters.
 */
package com.wellelor;

/**
 * Package-private, so only code in com.wellelor can use this type directly.
 */
class BundlePrice {
    private String currency;
    private float price;
    private int number_of_moles;
    private int ssid;

    public String getCurrency() {
        return currency;
    }

    public float getPrice() {
        return price;
    }

    public int getNumber_of_moles() {
        return number_of_moles;
    }

    public int getSsid() {
        return ssid;
    }

    /**
     * Setters store values as given, with no check for null or negative numbers.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setNumber_of_moles(int number_of_moles) {
        this.number_of_moles = number_of_moles;
    }

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }
}
