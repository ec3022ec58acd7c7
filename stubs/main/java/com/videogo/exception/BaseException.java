// Stand-in for the EZVIZ camera cloud SDK (com.videogo, not served by any registry here): an account of cameras held in memory.
package com.videogo.exception;

public class BaseException extends Exception {
    private final int errorCode;

    public BaseException(String message, int errorCode) { super(message); this.errorCode = errorCode; }

    public int getErrorCode() { return errorCode; }
}
