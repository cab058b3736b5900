// Stand-in for the AWS SDK's SearchForTextResult: one place a search found.
package com.amazonaws.services.geo.model;

public class SearchForTextResult {

    private Place place;

    public SearchForTextResult(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
