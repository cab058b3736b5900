// Stand-in for the AWS SDK's CognitoCredentialsProvider: keeps the identity pool and region; no credentials are
// fetched from Cognito here.
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public class CognitoCredentialsProvider implements AWSCredentialsProvider {

    private final String identityPoolId;
    private final Regions region;

    public CognitoCredentialsProvider(String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    @Override
    public void refresh() {
    }
}
