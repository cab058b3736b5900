// Stand-in for the Dorderia marketing SDK's RequestMethod: how a request is sent.
package com.dorderia.util;

public enum RequestMethod {
    GET, PLANE_POST, FORM_POST
}
