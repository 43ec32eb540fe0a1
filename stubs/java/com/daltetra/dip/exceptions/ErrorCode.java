// Stand-in for the platform's error code type: implemented by the code enums passed to CodedException.
package com.daltetra.dip.exceptions;

public interface ErrorCode {
}
