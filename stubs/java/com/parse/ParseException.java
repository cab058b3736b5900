// Stand-in for the Parse SDK's ParseException.
package com.parse;

public class ParseException extends Exception {

    public static final int NOT_INITIALIZED = 109;

    public ParseException(int code, String message) {
        super(message);
    }
}
