package com.bridemex.billing.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An BillingException has an associated BillingResult (an error).
 */
public class BillingException extends Exception {
    /**
     * Every constructor ends in the one below, which reads r's message, so result is never null.
     */
    BillingResult result;

    public BillingException(BillingResult r) {
        this(r, null);
    }
    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }
    /**
     * The exception message is the result's message; the result itself stays available through
     * getResult.
     */
    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }
    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the BillingResult  of this exception. */
    public BillingResult getResult() { return result; }
}
