package com.daltetra.lambda;

import com.daltetra.dip.exceptions.ErrorCode;

/**
 * Error codes of the API node's query API.
 */
public enum LambdaAPICodes implements ErrorCode {
    ERR_APINODE_ENDPOINT_NOT_COMPATIBLE
}
