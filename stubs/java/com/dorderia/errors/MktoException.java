// Stand-in for the Dorderia marketing SDK's MktoException: an error of the SDK.
package com.dorderia.errors;

public class MktoException extends Exception {

    public MktoException(String message) {
        super(message);
    }
}
