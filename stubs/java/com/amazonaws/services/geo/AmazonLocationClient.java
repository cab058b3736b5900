// Stand-in for the AWS SDK's Amazon Location Service client. No request reaches AWS here: a place search answers
// with no results.
package com.amazonaws.services.geo;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.geo.model.SearchForTextResult;
import com.amazonaws.services.geo.model.SearchPlaceIndexForTextRequest;
import com.amazonaws.services.geo.model.SearchPlaceIndexForTextResult;

import java.util.ArrayList;

public class AmazonLocationClient {

    private final AWSCredentialsProvider credentialsProvider;

    public AmazonLocationClient(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public SearchPlaceIndexForTextResult searchPlaceIndexForText(SearchPlaceIndexForTextRequest request) {
        if (request.getIndexName() == null || request.getText() == null) {
            throw new IllegalArgumentException("IndexName and Text are required");
        }
        return new SearchPlaceIndexForTextResult().withResults(new ArrayList<SearchForTextResult>());
    }
}
