// Stand-in for the Parse SDK's Parse: keeps the configuration. No Parse server is contacted here; saved objects
// stay in memory (see ParseObject).
package com.parse;

import android.content.Context;

/**
 * Holds the configuration in memory only, unlike Parse's initialize, which also sets up
 * networking; the client key and server are never read.
 */
public class Parse {

    private static Configuration configuration;

    public static final class Configuration {
        final Context context;
        final String applicationId;
        final String clientKey;
        final String server;

        private Configuration(Builder builder) {
            context = builder.context;
            applicationId = builder.applicationId;
            clientKey = builder.clientKey;
            server = builder.server;
        }

        public static final class Builder {
            private final Context context;
            private String applicationId;
            private String clientKey;
            private String server;

            public Builder(Context context) {
                this.context = context;
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder clientKey(String clientKey) {
                this.clientKey = clientKey;
                return this;
            }

            public Builder server(String server) {
                this.server = server == null || server.endsWith("/") ? server : server + "/";
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }

    public static synchronized void initialize(Configuration configuration) {
        if (configuration.applicationId == null) {
            throw new IllegalArgumentException("Parse.initialize: applicationId is required");
        }
        Parse.configuration = configuration;
    }

    static synchronized boolean isInitialized() {
        return configuration != null;
    }
}
