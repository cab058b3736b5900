// Stand-in for the Dorderia marketing SDK's HttpResponse: status code and body of an HTTP answer.
package com.dorderia.util;

public class HttpResponse {
    public int statusCode;
    public String body;
}
