package com.daltetra.lambda.model.api;

import java.util.List;

/** HTTP answer built by a function: status, headers as [name, value] pairs, body (Base64 when isBase64). */
public class DKUCustomHTTPResponse {
    public int code;
    public List<List<String>> headers;
    public String body;
    public boolean isBase64;
}
