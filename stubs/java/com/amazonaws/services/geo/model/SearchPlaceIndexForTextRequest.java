// Stand-in for the AWS SDK's SearchPlaceIndexForTextRequest: the place index, text and filters of a search.
package com.amazonaws.services.geo.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SearchPlaceIndexForTextRequest {

    private String indexName;
    private String text;
    private List<String> filterCountries;
    private List<Double> biasPosition;

    public String getIndexName() {
        return indexName;
    }

    public String getText() {
        return text;
    }

    public List<String> getFilterCountries() {
        return filterCountries;
    }

    public List<Double> getBiasPosition() {
        return biasPosition;
    }

    public SearchPlaceIndexForTextRequest withIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public SearchPlaceIndexForTextRequest withText(String text) {
        this.text = text;
        return this;
    }

    public SearchPlaceIndexForTextRequest withFilterCountries(String... filterCountries) {
        // Each call replaces any countries set before; the SDK's varargs form adds the countries
        // to a list already set.
        this.filterCountries = new ArrayList<>(Arrays.asList(filterCountries));
        return this;
    }

    public SearchPlaceIndexForTextRequest withBiasPosition(Collection<Double> biasPosition) {
        this.biasPosition = biasPosition == null ? null : new ArrayList<>(biasPosition);
        return this;
    }
}
