package com.daltetra.lambda.misc;

import com.daltetra.dip.exceptions.ErrorCode;

/**
 * Error codes of the API node's internals.
 */
public enum LambdaCodes implements ErrorCode {
    ERR_LAMBDA_NO_BUNDLED_CONNECTION
}
