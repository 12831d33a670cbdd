/*
 * Runs one worker thread that sends queued mailings to their recipients in batches. addMail hands
 * a mailing to MailQueue, where a daemon Timer holds it until its start date and then appends it
 * to the run queue and activates it. run waits on the queue's monitor, always works on the queue
 * head, and removes and deactivates the head once it is finished or inactive. Otherwise it sends
 * one pass through send, processBatch, sendBatch and the per-parameter send, then sleeps. Because
 * the head is never rotated, mailings are handled one at a time in queue order. shutDown ends the
 * loop by clearing keepGoing under the same monitor and interrupting the thread.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.mail.MailResult;
import com.dorvavia.mail.MailTransporter;
import com.dorvavia.mail.NoContentForParameterException;
import com.dorvavia.mail.Recipient;
import com.dorvavia.util.NotAvailableException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends mail to recipients based on mailings in its work queue. The Mailer
 * has a single thread, so it processes mailings serially.
 */
public class Mailer extends DorvaviaThread {
    protected static final String CLASS = Mailer.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    /**
     * Pause in seconds after each pass of the run loop; it is multiplied by 1000 for Thread.sleep,
     * so 5 gives 5000 ms.
     */
    int delay;
    /**
     * Lower bound on recipients processed per pass. send keeps fetching batches until this many
     * are sent or failed, the mailing finishes, or a batch processes zero.
     */
    int minimumNumberToSend;
    MailTransporter mailTransporter;
    NewsLetterServerInternal server;

    public Mailer(NewsLetterServerInternal server,
            MailTransporter mailTransporter,
            int delay,
            int minimumNumberToSend) {
        super("Mailer thread");
        this.server = server;
        this.mailTransporter = mailTransporter;
        this.delay = delay;
        this.minimumNumberToSend = minimumNumberToSend;
        // The queue is built here, so addMail and run never see a null queue once the object
        // exists.
        mailings = new MailQueue();
    }

    /**
     * allMailings holds every mailing the queue knows, whether waiting or queued, so duplicates
     * can be rejected. waitingMailings maps mailings not yet due to their timer task, and queue
     * holds due mailings in arrival order. Every method locks the MailQueue, which is also the
     * monitor that run waits on.
     */
    private class MailQueue {
        private LinkedList queue = new LinkedList();
        private HashMap waitingMailings;
        private HashSet allMailings = new HashSet();
        private Timer waitingMailingsTimer;

        MailQueue() {
            waitingMailings = new HashMap();
            // A daemon timer means pending start dates do not keep the JVM alive.
            waitingMailingsTimer = new Timer(true); // is daemon
        }

        /**
         * A duplicate is rejected before any state changes. Otherwise the mailing is recorded as
         * waiting and its task is scheduled. Timer.schedule runs a task whose start date has
         * already passed at once.
         */
        synchronized public void enqueue(MailInternalCommon mailing)
                throws IllegalStateException {
            if (allMailings.contains(mailing)) {
                throw new IllegalStateException(
                        "Attempt to add mailing " + mailing + " to mail queue when it was already there");
            } else {
                MailingTimerTask task = new MailingTimerTask(mailing);
                allMailings.add(mailing);
                waitingMailings.put(mailing, task);
                waitingMailingsTimer.schedule(task, mailing.getStartDate());
            }
        }

        /**
         * Runs on the timer thread. notify wakes the mailer thread, which waits on this same
         * monitor in run.
         */
        private synchronized void reallyEnqueue(MailInternalCommon mailing) {
            queue.addLast(mailing);
            mailing.activate();
            waitingMailings.remove(mailing);
            notify();
        }

        /**
         * The cancelled flag exists because TimerTask.cancel cannot stop a run that has already
         * been picked up. cancel and run both lock the task, so once cancel returns, run has
         * either finished or will not enqueue.
         */
        private class MailingTimerTask extends TimerTask {
            MailInternalCommon mailing;

            boolean cancelled = false;

            @Override
            synchronized public boolean cancel() {
                cancelled = true;
                return super.cancel();
            }

            MailingTimerTask(MailInternalCommon mailing) {
                this.mailing = mailing;
            }

            @Override
            synchronized public void run() {
                if (!cancelled) {
                    reallyEnqueue(mailing);
                }
            }
        }

        /**
         * The head is returned but not removed, so the same mailing comes back until remove is
         * called. LinkedList.getFirst throws on an empty list, so callers check isEmpty under the
         * same lock first.
         */
        synchronized public MailInternalCommon getFirst() {
            return (MailInternalCommon) queue.getFirst();
        }

        /**
         * Cancels the start-date task if the mailing is still waiting, then forgets the mailing in
         * all three collections so it may be enqueued again. An unknown mailing is a no-op.
         */
        synchronized public void remove(MailInternalCommon mailing) {
            MailingTimerTask task = (MailingTimerTask) waitingMailings
                    .get(mailing);
            if (task != null) {
                waitingMailings.remove(mailing);
                task.cancel();
            }
            queue.remove(mailing);
            allMailings.remove(mailing);
        }

        synchronized public boolean isEmpty() {
            return queue.isEmpty();
        }
    }

    MailQueue mailings;

    /**
     * This throws IllegalStateException if the mailing is already waiting or queued.
     */
    public void addMail(MailInternalCommon mailing) {
        logger
                .logp(Level.FINE, CLASS, "addMail", "Mailing " + mailing.getId()
                        + " added to mailer queue");
        mailings.enqueue(mailing);
    }

    /**
     * It is volatile because shutDown writes it from another thread and the loop also reads it
     * outside the queue lock.
     */
    volatile boolean keepGoing = true;

    @Override
    public void run() {
        try {
            outerLoop:
            while (keepGoing) {
                MailInternalCommon mailing = null;
                synchronized (mailings) {
                    // The condition is re-checked after each wake-up because a wake-up may be
                    // spurious or may come from shutDown rather than a new mailing.
                    while (keepGoing && mailings.isEmpty()) {
                        try {
                            logger.fine("Waiting for mailing to arrive "
                                    + "in queue");
                            mailings.wait();
                        } catch (InterruptedException exception) {
                            // An interrupt while running is only logged and waiting resumes. After
                            // shutDown, continue outerLoop re-tests keepGoing and leaves the loop.
                            if (keepGoing)
                                logger.logp(Level.WARNING, CLASS, "run",
                                        "Mailer interrupted.",
                                        new Object[]{exception});
                            else
                                continue outerLoop;
                        }
                    }
                    mailing = mailings.getFirst();
                    /*
                     * This synchronize on mailing currently does nothing, since
                     * the queue is still locked here. It is taken only to make
                     * the intent of locking the mailing explicit.
                     */
                    synchronized (mailing) {
                    }
                }
                logger.logp(Level.INFO, CLASS, "run", "Looking at mailing",
                        new Object[]{mailing.getId()});
                // A finished mailing is taken off the queue and the server is told, so the next
                // pass looks at the following mailing.
                if (mailing.isFinished()) {
                    mailings.remove(mailing);
                    server.deactivate(mailing);
                    logger.logp(Level.INFO, CLASS, "run",
                            "Mailing finished, removing");
                    mailing = null;
                    continue;
                }
                // The mailing may have been deactivated elsewhere since it was queued; it is
                // dropped in the same way as a finished one.
                if (!mailing.isActive()) {
                    mailings.remove(mailing);
                    server.deactivate(mailing);
                    logger.logp(Level.INFO, CLASS, "run",
                            "Mailing deactivated, removing",
                            new Object[]{mailing.getId()});
                    continue;
                }
                logger.logp(Level.FINE, CLASS, "run", "Processing batch",
                        new Object[]{mailing.getId()});
                try {
                    send(mailing);
                    logger.logp(Level.FINE, CLASS, "run",
                            "Finished processing batch");
                }
                catch (IOException exception) {
                    logger.logp(Level.WARNING, CLASS, "run",
                            "Error saving mail after sending", new Object[]{
                                    mailing, exception});
                    // After an IOException from sending, the mailing is dropped from the queue and
                    // deactivated rather than retried.
                    mailings.remove(mailing);
                    server.deactivate(mailing);
                }
                try {
                    // An interrupt here is swallowed; after shutDown, the loop condition then ends
                    // the thread.
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException e) {
                }
            }
        } catch (RuntimeException e) {
            // Make sure the server logs this, just in case
            server.log(e);
            // The server logs the exception before the rethrow ends the thread.
            throw e;
        }

        logger.logp(Level.INFO, CLASS, "run", "Quitting");
    }

    /**
     * The flag is set under the queue lock. run checks keepGoing and calls wait() while holding
     * that lock, so it either sees false before waiting or is already waiting and receives the
     * interrupt.
     */
    public void shutDown() {
        synchronized (mailings) {
            keepGoing = false;
            interrupt();
        }
    }

    /**
     * Example: with minimumNumberToSend 100 and batches processing 40 each, three batches run (40,
     * 80, 120). A batch processing 0 ends the pass early, so failures do not spin.
     */
    protected void send(MailInternalCommon mailing)
            throws IOException {
        int numberSent = 0;
        while (numberSent < minimumNumberToSend && !mailing.isFinished()) {
            int numberProcessed = processBatch(mailing);
            if (numberProcessed == 0) {
                break;
            } else {
                numberSent += numberProcessed;
            }
        }
    }

    /**
     * The batch is fetched while holding the mailing's lock. Every fetch failure returns 0, which
     * makes send stop this pass. IllegalStateException and unexpected exceptions also remove and
     * fail the mailing. Interrupts and NotAvailableException leave it queued for a later pass, and
     * finishBatch is skipped on all these early returns.
     */
    int processBatch(MailInternalCommon mailing) throws IOException {
        int numberProcessed = 0;
        try {
            logger.entering(CLASS, "processBatch", new Object[]{mailing});
            byte[] content = null;
            String originator = "";
            Iterator batch = null;
            synchronized (mailing) {
                try {
                    batch = mailing.getBatch();
                } catch (InterruptedException exception) {
                    server.log("Mailer interrupted while waiting for batch.");
                    server.log(exception);
                    return 0;
                } catch (IllegalStateException e) {
                    mailings.remove(mailing);
                    mailing.fail(e);
                    logger.logp(Level.WARNING,
                            CLASS,
                            "processBatch",
                            "Previous batch for mailing was not "
                                    + " finished, removing mailing from queue.",
                            new Object[]{e.getMessage()});
                    return 0;
                } catch (NotAvailableException e) {
                    logger.logp(Level.WARNING, CLASS, "processBatch",
                            "Content not available", new Object[]{mailing, e});
                    return 0;
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "processBatch",
                            "Got unexpected exception while getting batch, "
                                    + "discarding mailing", new Object[]{mailing});
                    logger.logp(Level.WARNING, CLASS, "processBatch",
                            "Exception follows", e);
                    mailings.remove(mailing);
                    mailing.fail(e);
                    return 0;
                }
            }
            // An empty or null batch still reaches finishBatch and yields 0.
            if (batch == null || !batch.hasNext()) {
                logger.logp(Level.FINE, CLASS, "processBatch",
                        "Received empty batch");
            } else {
                originator = mailing.getOriginator();
                // A null originator is replaced with an empty string so the transporter always
                // receives a string.
                if (originator == null) {
                    logger.logp(Level.WARNING, CLASS, "processBatch",
                            "Received null originator, will use empty "
                                    + "string instead. This may cause this mail to "
                                    + "be flagged as spam.");
                    originator = "";
                }
                logger.logp(Level.FINE, CLASS, "processBatch", "Sending batch");
                numberProcessed = sendBatch(mailing, originator, batch);
                logger.logp(Level.FINE, CLASS, "processBatch", "Batch sent");
            }
            mailing.finishBatch();
            logger.logp(Level.FINE, CLASS, "processBatch",
                    "Batch finished");
            return numberProcessed;
        } finally {
            // On early returns numberProcessed is still 0, so the exit log shows 0.
            logger.exiting(CLASS, "processBatch", new Integer(numberProcessed));
        }
    }

    /**
     * Recipients are grouped by parameter so that each distinct parameter's content is fetched and
     * sent once. For recipients A(p1), B(p2), C(p1), two sends run: p1 with A and C, then p2 with
     * B. MultiMap drops an equal recipient repeated under the same parameter. If the mailing
     * becomes inactive after a group, the remaining groups are skipped.
     */
    int sendBatch(MailInternalCommon mailing, String originator,
            Iterator batch) throws IOException {
        int numberProcessed = 0;
        logger.entering(CLASS, "sendBatch", new Object[]{mailing, originator,
                new Boolean(batch.hasNext())});
        try {
            MultiMap paramRecipients = new MultiMap();
            while (batch.hasNext()) {
                Recipient recipient = (Recipient) batch.next();
                logger.logp(Level.FINEST, CLASS, "sendBatch",
                        "Adding recipient",
                        new Object[]{recipient});
                paramRecipients.put(recipient.getParameter(), recipient);
            }
            Iterator params = paramRecipients.keySet().iterator();
            while (params.hasNext()) {
                String param = (String) params.next();
                numberProcessed += send(mailing, param, originator,
                        paramRecipients.get(param));
                if (!mailing.isActive()) {
                    return numberProcessed;
                }
            }
            return numberProcessed;
        } finally {
            logger
                    .exiting(CLASS, "sendBatch", new Integer(numberProcessed));
        }
    }

    /**
     * Each path builds a MailResult and passes it to handleResult. The returned count covers sent
     * plus failed addresses, not unsent ones. With null content or unavailable content, for
     * example, three recipients count as 0 processed.
     */
    int send(MailInternalCommon mailing, String param,
            String originator, Iterator batch) throws IOException {
        int numberProcessed = 0;
        logger.entering(CLASS, "send",
                new Object[]{param, originator, batch});
        try {
            MailResult result = new MailResultImpl();
            byte[] content = null;
            try {
                content = mailing.getContent(param);
                // Null content is treated as possibly transient: recipients are marked unsent so
                // they can be tried again later.
                if (content == null) {
                    logger
                            .logp(
                                    Level.FINE,
                                    CLASS,
                                    "send",
                                    "Received null content for parameter, will try again later.",
                                    new Object[]{mailing});
                    MailResultImpl tmpResult = new MailResultImpl();
                    tmpResult
                            .transactionFailed(
                                    "There was no message to send (null content)",
                                    MailResultImpl.FAILURE_MAYBE_TRANSIENT);
                    while (batch.hasNext()) {
                        tmpResult.addUnsentAddress((Recipient) batch.next());
                    }
                    result = tmpResult;
                } else {
                    result = mailTransporter.send(content, originator, batch);
                }
            } catch (NoContentForParameterException e) {
                logger
                        .logp(
                                Level.FINE,
                                CLASS,
                                "send",
                                "There was no content for parameter, recipients will not receive mailing",
                                new Object[]{mailing, param});
                MailResultImpl tmpResult = new MailResultImpl();
                while (batch.hasNext()) {
                    Recipient recipient = (Recipient) batch.next();
                    tmpResult.addFailedAddress(recipient,
                            "Couldn't get content for recipient's parameter");
                }
                result = tmpResult;
            } catch (NotAvailableException e) {
                logger.logp(Level.FINE, CLASS, "send",
                        "Content not available");
                // The mailing is told of a possible failure, and its recipients stay unsent.
                mailing.maybeFailure(e.getMessage());
                MailResultImpl tmpResult = new MailResultImpl();
                while (batch.hasNext()) {
                    Recipient recipient = (Recipient) batch.next();
                    tmpResult.addUnsentAddress(recipient);
                }
                result = tmpResult;
            }
            mailing.handleResult(result);
            numberProcessed = result.sentAddresses().size()
                    + result.failedAddresses().size();
            return numberProcessed;
        } finally {
            logger.exiting(CLASS, "send", new Integer(numberProcessed));
        }
    }
}
