/*
 * Collects the outcome of sending one batch by sorting recipients into sent, failed and unsent
 * lists. transactionFailed can later mark the whole transaction as failed, moving every sent
 * address back to unsent and recording a reason and a failure kind.
 * MailInternalCommon.handleResult reads these lists to move recipients between its files. It uses
 * the flags to choose between failing the mailing and counting toward its failure limit.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.MailResult;
import com.dorvavia.mail.Recipient;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * An implementation of MailResult.  Provides fields for mailing and
 * lists.
 **/
public class MailResultImpl implements MailResult {
    /**
     * Failure kinds passed to transactionFailed. Only the first two set a flag, so
     * FAILURE_MAYBE_TRANSIENT leaves both false; with a reason set, handleResult then counts it
     * through maybeFailure.
     */
    public static int FAILURE_PERMANENT = 3;
    public static int FAILURE_TRANSIENT = 2;
    public static int FAILURE_MAYBE_TRANSIENT = 1;

    public MailResultImpl() {
        unsentAddresses = new LinkedList();
    }
    
    private boolean permanentFailure = false;

    public boolean permanentFailure() {
        return permanentFailure;
    }

    private boolean transientFailure = false;
    public boolean transientFailure() {
        return transientFailure;
    }

    /**
     * Example: two sent addresses and one unsent address become three unsent, sentAddresses
     * empties, and recipientsRemaining turns true.
     */
    public void transactionFailed(String reason, int failureType) {
        failureReason = reason;
    
        unsentAddresses.addAll(sentAddresses);
        sentAddresses.clear();
    
        if (!unsentAddresses.isEmpty())
            recipientsRemaining = true;
        mailSent = false;
    
        if (failureType == FAILURE_PERMANENT) {
            permanentFailure = true;
        } else if (failureType == FAILURE_TRANSIENT) {
            transientFailure = true;
        }
    }

    /**
     * Stays true until transactionFailed is called.
     */
    boolean mailSent = true;

    String failureReason;
    public String failureReason() {
        return failureReason;
    }
    
    /**
     * Set by addUnsentAddress and addUnsentAddresses, and by transactionFailed when the unsent
     * list ends up nonempty.
     */
    boolean recipientsRemaining;
    List unsentAddresses;
    public List unsentAddresses() {
        return unsentAddresses;
    }
    
    void addUnsentAddresses(Collection addresses) {
        recipientsRemaining = true;
        unsentAddresses.addAll(addresses);
    }

    void addUnsentAddress(Recipient address) {
        recipientsRemaining = true;
        unsentAddresses.add(address);
    }
    
    List failedAddresses = new LinkedList();
    /**
     * Marks the recipient with the reason before listing it, so the failed list carries the
     * reason.
     */
    void addFailedAddress(Recipient recipient, String reason) {
        recipient.failed(reason);
        failedAddresses.add(recipient);
    }
    public List failedAddresses() {
        return failedAddresses;
    }
    
    List sentAddresses = new LinkedList();
    void addSentAddress(Recipient address) {
        sentAddresses.add(address);
    }
    public List sentAddresses() {
        return sentAddresses;
    }
    
    /** 
     * Changing permanentFailure and transientFailure will change
     * the result of this method.
     **/
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof MailResultImpl) {
            MailResultImpl m = (MailResultImpl) o;
        
            // Lists compare in order, so the same addresses in a different order are unequal.
            result = (
                sentAddresses().equals(m.sentAddresses()) &&
                failedAddresses().equals(m.failedAddresses()) &&
                unsentAddresses().equals(m.unsentAddresses()) &&
                (failureReason() == null ? m.failureReason() == null : failureReason().equals(m.failureReason())) &&
                permanentFailure() == m.permanentFailure() &&
                transientFailure() == m.transientFailure()
            );
            
        }
        
        return result;
    }
    
    /**
     * See equals()
     **/
    public int hashCode() {
        // Sums the same parts that equals compares, so equal results give equal hashes.
        return 
            sentAddresses().hashCode() +
            failedAddresses().hashCode() +
            unsentAddresses().hashCode() +
            (failureReason()==null?0:failureReason.hashCode())+
            (permanentFailure() ? 0 : 1)+
            (transientFailure() ? 0 : 1);
    }

}
