package com.dorvavia.mail;

import java.util.List;

/**
 * The outcome of one delivery attempt: which recipients were sent, failed or left unsent, and why.
 */
public interface MailResult
{
    boolean permanentFailure();

    boolean transientFailure();

    String failureReason();

    List unsentAddresses();

    List failedAddresses();

    List sentAddresses();
}
