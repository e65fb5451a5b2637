/*
 * Carries a response code and a message from BillingHelper to its listeners. isSuccess checks the
 * code alone, and toString joins both for logging.
 */
package com.bridemex.billing.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) and a
 * message for logs.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() { return message; }
    public boolean isSuccess() { return response == 0; }

    @Override
    public String toString() { return "BillingResult: " + message + " (response " + response + ")"; }
}
