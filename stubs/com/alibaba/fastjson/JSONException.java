// Stand-in for the JSON library's exception: thrown when text cannot be parsed.
package com.alibaba.fastjson;

public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
