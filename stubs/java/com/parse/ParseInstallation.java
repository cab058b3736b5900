// Stand-in for the Parse SDK's ParseInstallation: the one installation object of this app (class _Installation).
package com.parse;

public class ParseInstallation extends ParseObject {

    private static ParseInstallation currentInstallation;

    private ParseInstallation() {
        super("_Installation");
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            currentInstallation = new ParseInstallation();
        }
        return currentInstallation;
    }
}
