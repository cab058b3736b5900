// Stand-in for the Parse SDK's SaveCallback: told when a save is done (null: it succeeded).
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
