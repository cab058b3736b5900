// Stand-in for the AWS SDK's SearchPlaceIndexForTextResult: the places a search found.
package com.amazonaws.services.geo.model;

import java.util.List;

public class SearchPlaceIndexForTextResult {

    private List<SearchForTextResult> results;

    public List<SearchForTextResult> getResults() {
        return results;
    }

    public SearchPlaceIndexForTextResult withResults(List<SearchForTextResult> results) {
        this.results = results;
        return this;
    }
}
