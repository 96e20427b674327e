/*
 * Classifies an exception from an API call into one of nine int codes, so callers can branch on a
 * code instead of testing exception types; a null exception yields NONE.
 */
package net.bradalin.android.foundation.util;

import java.io.IOException;

import net.bradalin.api.http.errors.CancelledException;
import net.bradalin.api.http.errors.HttpException;

public class ApiErrors {
    private ApiErrors() {}

    public static final int NONE = 0;
    public static final int UNAUTHORIZED = 1;
    public static final int IO = 2;
    public static final int OTHER = 3;
    public static final int NOTFOUND = 4;
    public static final int FORBIDDEN = 5;
    public static final int CANCELLED = 6;
    public static final int CONFLICT = 7;
    public static final int BADREQUEST = 8;

    /**
     * Tests run top to bottom and the first match wins: the specific HttpException subclasses come
     * before the generic status-400 check, and CancelledException comes before IOException so a
     * cancellation reads as CANCELLED even if its type is also an IOException.
     */
    static public int cause(Exception ex) {
        if (ex == null) {
            return ApiErrors.NONE;
        } else if (ex instanceof HttpException.NotFound) {
            return ApiErrors.NOTFOUND;
        } else if (ex instanceof HttpException.Unauthorized) {
            return ApiErrors.UNAUTHORIZED;
        } else if (ex instanceof HttpException.Forbidden) {
            return ApiErrors.FORBIDDEN;
        } else if (ex instanceof HttpException.Conflict) {
            return ApiErrors.CONFLICT;
        } else if ((ex instanceof HttpException) && (((HttpException)ex).getCode() == 400)) {
            return ApiErrors.BADREQUEST;
        } else if (ex instanceof CancelledException) {
            return ApiErrors.CANCELLED;
        } else if (ex instanceof IOException) {
            return ApiErrors.IO;
        } else {
            return ApiErrors.OTHER;
        }
    }
}
