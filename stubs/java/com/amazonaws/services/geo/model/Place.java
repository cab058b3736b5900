// Stand-in for the AWS SDK's Place: the address parts of a place found by a search.
package com.amazonaws.services.geo.model;

/**
 * Holds only these address parts and the label, with no country, geometry or the SDK Place's other
 * fields, so a result's country is found only in its label.
 */
public class Place {

    private String addressNumber;
    private String street;
    private String postalCode;
    private String municipality;
    private String region;
    private String label;

    public Place(String addressNumber, String street, String postalCode, String municipality, String region, String label) {
        this.addressNumber = addressNumber;
        this.street = street;
        this.postalCode = postalCode;
        this.municipality = municipality;
        this.region = region;
        this.label = label;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getMunicipality() {
        return municipality;
    }

    public String getRegion() {
        return region;
    }

    public String getLabel() {
        return label;
    }
}
