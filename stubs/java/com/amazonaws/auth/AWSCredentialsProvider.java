// Stand-in for the AWS SDK's AWSCredentialsProvider: where an AWS client gets its credentials.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
    void refresh();
}
