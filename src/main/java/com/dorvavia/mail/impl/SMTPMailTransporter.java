/*
 * Sends one message to an SMTP server as a state machine. send resets the per-transaction fields,
 * starts in the connect state and keeps calling enter on the current state, whose return value
 * becomes the next state, until the disconnected state is reached. The state objects are inner
 * classes that share the transporter's socket, reader, writer, last reply and failure flags;
 * getReply stores each parsed reply in the reply field, which the next state inspects. The normal
 * path is connect, HELO, MAIL FROM, one RCPT TO per recipient, DATA, content and QUIT, and any
 * negative reply is routed through SafeFailure before QUIT.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.MailResult;
import com.dorvavia.mail.MailTransporter;
import com.dorvavia.mail.Recipient;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.util.CollectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Used for sending one e-mail in a transaction with an SMTP server.
 *
 */
public class SMTPMailTransporter implements MailTransporter
{
    private static final String CLASS = SMTPMailTransporter.class.getName();

    Logger logger = Logger.getLogger(CLASS);

    /**
     * Set when a reply marks the failure as not worth retrying; SafeFailure maps it to
     * FAILURE_PERMANENT, which takes precedence over transientFailure.
     */
    private boolean permanentFailure = false;

    /**
     * Set on a 4xx-class reply; SafeFailure maps it to FAILURE_TRANSIENT unless permanentFailure
     * is also set.
     */
    private boolean transientFailure = false;

    /**
     * Reads the host from the configuration key smtphost; smtpport is used only when it is present
     * and not blank, otherwise the port stays 25. A null smtphost makes init throw
     * NullPointerException.
     */
    public SMTPMailTransporter(ConfigRead cfg)
            throws ConfigReadException
    {
        int port = 25;

        String host = cfg.getString("smtphost");

        if (cfg.getString("smtpport") != null && cfg.getString("smtpport").trim().length() > 0) {
            port = cfg.getInt("smtpport");
        }

        init(host, port);
    }

    public SMTPMailTransporter(String host)
    {
        init(host, 25);
    }
       
    SMTPMailTransporter(String host, int port)
    {
        init(host, port);        
    }
    
    /**
     * Builds one instance of every state and starts disconnected. send compares states by identity
     * (state != stateDisconnected), so each state must exist exactly once per transporter. The
     * null check makes a missing host fail at construction rather than on the first send.
     */
    void init(String host, int port)
    {
        if (host == null) {
            throw new NullPointerException("SMTP server host must not be null");
        }
        
        stateConnect = new Connect();
        stateInitiateConnection = new InitiateConnection();
        stateSendReturnPath = new SendReturnPath();
        stateSendAddress = new SendAddress();
        stateInitData = new InitData();
        stateSendData = new SendData();
        stateSafeFailure = new SafeFailure();
        stateQuit = new Quit();
        stateDisconnected = new Disconnected();
        
        state = stateDisconnected;
        
        serverHostName = host;
        serverPort = port;
    }

    /**
     * Domain announced in HELO; when it is null, InitiateConnection uses the host name of the
     * socket's local address instead.
     */
    public void setDomainName(String name)
    {
        this.myDomain = name;
    }
    
    /**
     * Each enter performs one protocol step and returns the next state; returning itself makes
     * send call it again, and an IOException ends the loop in send.
     */
    abstract public static class State
    {
        abstract State enter() throws IOException;
    }
    
    /**
     * Terminal state: send stops its loop as soon as this is the current state, so send never
     * calls this enter.
     */
    public class Disconnected extends State
    {
        @Override
        State enter() throws IOException
        {
            return this;
        }
        
    }
    
    /**
     * Opens the connection to the server and reads its greeting.
     *
     */
    class Connect extends State
    {
        /**
         * Success -> stateInitiateConnection, otherwise stateSafeFailure.
         */
        @Override
        State enter() throws IOException
        {
            logger.entering(CLASS, "Connect");
            try {
                logger.finest("Connection to "+serverHostName+":"+serverPort);
                // A failure to connect surfaces as an IOException, which send records as a
                // transient failure because nothing has been sent yet.
                serverSocket = new Socket(serverHostName, serverPort);
    
                // Reads block for at most ten minutes (600000 ms); a timeout is thrown as an
                // IOException out of getReply.
                serverSocket.setSoTimeout(600000);
                
                serverReplyReader =
                    new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
                serverStream = serverSocket.getOutputStream();
                // Commands go through this writer, while message content is written as raw bytes
                // to the same stream, so sendContent must flush the writer first to keep the two
                // in order.
                serverCommandWriter = new PrintWriter(serverStream);
    
                // The greeting is parsed like any other reply, and a 2xx greeting is required
                // before HELO is sent.
                getReply();
    
                if (reply.isPositive()) {
                    return stateInitiateConnection;
                }
    
                // A reply that is neither 4xx nor 5xx sets no flag, and SafeFailure then reports
                // FAILURE_MAYBE_TRANSIENT; the same pattern applies to the HELO and data replies.
                if (reply.isTransientNegative()) {
                    transientFailure = true;
                }
                else if (reply.isPermanentNegative()) {
                    permanentFailure = true;
                }
    
                return stateSafeFailure;
            }
            finally
            {
                logger.exiting(CLASS, "Connect");
            }
        }
    }

    /**
     * Send helo
     *
     */
    class InitiateConnection extends State
    {
        /**
         * Success -> stateSendReturnPath, otherwise stateSafeFailure.
         */
        @Override
        State enter() throws IOException
        {
            logger.entering(CLASS, "InitiateConnection");
            try
            {
                String heloDomain = myDomain;
                if (heloDomain == null) {
                    heloDomain = serverSocket.getLocalAddress().getHostName();
                }
    
                sendCommand("HELO "+heloDomain);
    
                getReply();
    
                if (reply.isPositive()) {
                    return stateSendReturnPath;
                }
    
                if (reply.isTransientNegative()) {
                    transientFailure = true;
                }
                else if (reply.isPermanentNegative()) {
                    permanentFailure = true;
                }
    
                return stateSafeFailure;
            }
            finally
            {
                logger.exiting(CLASS, "InitiateConnection");
            }
        }
    }
    /**
     * Sends the return path (MAIL FROM).
     *
     */
    class SendReturnPath extends State
    {
        /**
         * Success -> stateSendAddress, otherwise stateSafeFailure.
         */
        @Override
        State enter() throws IOException
        {
            logger.entering(CLASS, "SendReturnPath");
            try
            {
                // The command passes through sendCommand, which rejects CR or LF; trim removes
                // them only at the ends, so a return path with an inner line break ends the
                // transaction with an IOException.
                sendCommand("MAIL FROM: <" + returnPath.trim() + ">");
    
                getReply();
    
                if(reply.isPositive())
                    return stateSendAddress;
    
                // codeMatches compares prefixes, so "55" covers 550 to 559 and "50" covers 500 to
                // 509; codes such as 451 set neither flag.
                if (reply.codeMatches("55") || reply.codeMatches("50")) {
                    //unavailable mailbox, invalid command, syntax
                    permanentFailure = true;
                }
                else if (reply.codeMatches("452") || reply.codeMatches("421")) {
                    //shut down, insufficient system storage
                    transientFailure = true;
                }
    
                return stateSafeFailure;
            }
            finally
            {
                logger.exiting(CLASS, "SendReturnPath");
            }
        }
    }
    
    /**
     * Sends one RCPT TO per call, taking recipients from the front of addressesToSend and
     * recording each outcome in result.
     */
    class SendAddress extends State
    {
        /**
         * The recipient handled by the latest call, kept so it can be put back at the head of the
         * list.
         */
        Recipient currentRecipient;

        /**
         * Stays in this state while addresses remain, then stateInitData;
         * on an unexpected reply stateSafeFailure.
         */
        @Override
        State enter() throws IOException
        {
            logger.entering(CLASS, "SendAddress");
            try
            {
                // Also reached after the last recipient was rejected or skipped, so the
                // transaction moves on to DATA whether or not any recipient was accepted.
                if (addressesToSend.isEmpty()) {
                    return stateInitData;
                }

                currentRecipient = (Recipient) addressesToSend.removeFirst();
                logger.logp(Level.FINEST, CLASS, "SendAddress", "Sending address",
                    new Object[] { currentRecipient.getAddress() });

                // An address containing CR or LF is marked failed without being sent, because
                // sendCommand would otherwise throw and end the whole transaction.
                if (containsLineBreak(currentRecipient.getAddress())) {
                    result.addFailedAddress(currentRecipient, "Invalid recipient address");
                    return this;
                }
                    
                sendCommand("RCPT TO: <" + currentRecipient.getAddress() + ">");
    
                getReply();
    
                if(reply.isPositive()) {
                    result.addSentAddress(currentRecipient);
                    if (!addressesToSend.isEmpty()) {
                        return this;
                    }
                    else {
                        return stateInitData;
                    }
                }
                    
                // Example: for recipients A, B and C, where B gets 452, A is accepted, B goes back
                // to the head with C behind it, DATA follows for A, and send later reports B and C
                // as unsent.
                if (reply.codeMatches("552") || reply.codeMatches("452")) {
                    //storage exceeded: keep the recipient unsent and send to those accepted so far
                    addressesToSend.addFirst(currentRecipient);
                    return stateInitData;
                }
                else if (reply.codeMatches("55") || reply.codeMatches("501")) {
                    permanentRecipientError(currentRecipient, reply);
                    return this;
                }

                // Any other reply, including a 4xx other than 452, puts the recipient back so it
                // is reported unsent, and aborts through SafeFailure without setting a failure
                // flag.
                addressesToSend.addFirst(currentRecipient);
                return stateSafeFailure;
            }
            finally 
            {
                logger.exiting(CLASS, "SendAddress");
            }
        }
    }

    /**
     * Sets up the data transfer.
     *
     */
    class InitData extends State
    {
        /**
         * Success -> stateSendData, otherwise stateSafeFailure.
         */
        @Override
        State enter() throws IOException
        {
            logger.entering(CLASS, "InitData");
            try
            {
                sendCommand("DATA");
    
                getReply();
    
                // DATA expects a 3xx go-ahead (normally 354), not a 2xx reply.
                if(reply.isIntermediatePositive()) {
                    return stateSendData;
                }
    
                // A 5xx reply here sets no flag, so SafeFailure reports it as
                // FAILURE_MAYBE_TRANSIENT.
                if (reply.isTransientNegative()) {
                    transientFailure = true;
                }
    
                return stateSafeFailure;
            }
            finally 
            {
                logger.exiting(CLASS, "InitData");
            }
        }
    }
    /**
     * Sends the data.
     *
     */
    class SendData extends State
    {
        /**
         * Success -> stateQuit, otherwise stateSafeFailure.
         */
        @Override
        State enter() throws IOException
        {
            logger.entering(CLASS, "InitData");
            try
            {
                // sendContent clears transactionRestartable before the terminating dot, so from
                // here on send does not record an IOException as a transient failure.
                sendContent();
    
                getReply();
    
                if (reply.isPositive()) {
                    transactionCompleted = true;
                    return stateQuit;
                }
    
                // A negative reply after the data means the server did not take the message, so a
                // retry cannot duplicate it and restartability is set again for SafeFailure.
                transactionCompleted = false;
                transactionRestartable = true;
                if (reply.isPermanentNegative()) {
                    permanentFailure = true;
                }
                else if (reply.isTransientNegative()) {
                    transientFailure = true;
                }
    
                return stateSafeFailure;
            }
            finally
            {
                logger.exiting(CLASS, "SendData");
            }
        }
    }

    /**
     * Gracefully shuts down the connection to the server.
     *
     */
    class Quit extends State
    {
        /**
         * Success/failure -> stateDisconnected.
         */
        @Override
        State enter() throws IOException
        {
            logger.entering(CLASS, "Quit");
            try {
                // Quit is entered only after accepted data or after SafeFailure, so an IOException
                // here is never recorded by send: either restartability is cleared or the failure
                // is already recorded.
                sendCommand("QUIT");
    
                getReply();
    
                // disregard whatever reply, we are discarding our mail transaction
                // and disconnecting from server in any case
                return stateDisconnected;
            }
            finally {
                logger.exiting(CLASS, "Quit");
            }
        }
    }

    /**
     * Perform a safe failure (only until the messages have actually been delivered).
     */
    class SafeFailure extends State
    {
        /**
         * Success/failure -> stateQuit.
         */
        @Override
        State enter() throws IOException
        {
            logger.entering(CLASS, "SafeFailure");
            try {
                // Starts at FAILURE_MAYBE_TRANSIENT for replies that set neither flag; a permanent
                // flag wins over a transient one when both are set.
                int failureLevel = MailResultImpl.FAILURE_MAYBE_TRANSIENT;

                if (permanentFailure) {
                    logger.logp(Level.WARNING, CLASS, "SafeFailure", 
                        "Sending failed with non-retriable error", 
                        new Object[] { reply.verbatim });

                    failureLevel = MailResultImpl.FAILURE_PERMANENT;
                }
                else if (transientFailure) {
                    failureLevel = MailResultImpl.FAILURE_TRANSIENT;
                }

                if (transactionRestartable) {
                    logger.logp(Level.FINE, CLASS, "SafeFailure", 
                        "Sending failed with retriable error", 
                       new Object[] { reply.verbatim });
                    // The last reply, verbatim, is the reason, with the level chosen above.
                    result.transactionFailed(reply.verbatim, failureLevel);
                }
                // Marks the failure as recorded so an IOException during the following Quit cannot
                // record it a second time in send.
                transactionFailed = true;
    
                return stateQuit;
            }
            finally
            {
                logger.exiting(CLASS, "SafeFailure");
            }
        }
    }
        
    /**
     * Recipients still to be tried, filled from the iterator in send; SendAddress consumes them
     * from the front and pushes one back onto the front when it must stay unsent.
     */
    LinkedList addressesToSend;
    
    State state;

    String returnPath;

    /**
     * Raw message bytes written by sendContent; a leading dot is doubled only when it directly
     * follows CR LF.
     */
    byte[] message;

    MailResultImpl result;

    String serverHostName;

    int serverPort = 25;
    
    Socket serverSocket;
    
    BufferedReader serverReplyReader;

    Writer serverCommandWriter;

    OutputStream serverStream;

    /**
     * Last parsed reply, replaced by each successful getReply and read by the state that just sent
     * a command.
     */
    SMTPReply reply;

    /**
     * True if retrial does not cause duplicates. False once the message
     * content has been sent; set again if the server rejects the data.
     */
    boolean transactionRestartable = true;

    /**
     * Set only when the server accepts the data.
     */
    boolean transactionCompleted = false;

    /**
     * Set once the failure of the transaction has been recorded.
     */
    boolean transactionFailed;

    String myDomain = null;
    
    State stateConnect;
    
    State stateInitiateConnection;
    
    State stateSendReturnPath;
    
    State stateSendAddress;
    
    State stateInitData;
    
    State stateSendData;
    
    State stateSafeFailure;
    
    State stateQuit;
    
    State stateDisconnected;

    /**
     * Runs one complete transaction and returns its result. It is synchronized because all
     * transaction data lives in instance fields that the state objects share, so concurrent sends
     * on one transporter run one after another.
     */
    @Override
    synchronized public MailResult send(byte[] message, String originator, Iterator recipients)
    {
        
        // A null or empty recipient iterator returns an empty result without connecting.
        if (recipients == null || !recipients.hasNext()) {
            return new MailResultImpl();
        }

        // The copy is cast to LinkedList because SendAddress removes from and pushes back onto its
        // head.
        this.addressesToSend = (LinkedList)
            CollectionUtils.collectInto(recipients, new LinkedList());

        this.returnPath = originator;
        this.message = message;
        result = new MailResultImpl();
        // The newsletter server sends every transaction through one transporter: none inherits the
        // failure flags of the one before.
        permanentFailure = transientFailure = transactionFailed = false;
        transactionRestartable = true;
        
        state = stateConnect;
        
        while (state != stateDisconnected) {
            try {
                state = state.enter();
            }
            catch (IOException e) {
                logger.logp(Level.FINEST, CLASS, "MailResult.send", e.getMessage(), new Object[] { e });
                
                state = stateDisconnected;
                if (transactionRestartable && !transactionFailed) {
                    result.transactionFailed(e.getMessage(),
                                             MailResultImpl.FAILURE_TRANSIENT);
                    transactionFailed = true;
                }           
            }
        }
        
        // The socket is closed after the loop, whether it ended through QUIT or an IOException,
        // and cleared so the next send opens a new connection.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (IOException e) {
                logger.logp(Level.FINEST, CLASS, "MailResult.send", e.getMessage(), new Object[] { e });
            }
            serverSocket = null;
        }

        // Addresses never tried, or put back after a storage or other recipient error, are
        // reported as unsent.
        if (!this.addressesToSend.isEmpty()) {
            result.addUnsentAddresses(this.addressesToSend);
        }
        
        return result;
    }

    void sendCommand(String command) throws IOException
    {
        // A CR or LF would end the command early and start a second one; the IOException instead
        // ends the transaction in send.
        if (containsLineBreak(command)) {
            throw new IOException("SMTP command must not contain line breaks");
        }
        logger.logp(Level.FINEST, CLASS, "sendCommand", command);
        serverCommandWriter.write(command + "\r\n");
        serverCommandWriter.flush();
    }

    private static boolean containsLineBreak(String value)
    {
        // A null value counts as containing no line break.
        return value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0);
    }

    void permanentRecipientError(Recipient recipient, SMTPReply reply)
    {
        // The reason is the numeric code followed by the reply text, which holds every line of a
        // multi-line reply.
        result.addFailedAddress(recipient, reply.code + " " + reply.text);
    }

    /**
     * Assuming we are now in the state to be ready to send (actual data), go ahead and stream!
     *
     */
    void sendContent() throws IOException
    {
        // Flushes pending command text first so no buffered command ends up after the raw content
        // on the shared stream.
        serverCommandWriter.flush();

        // pos tracks the line start: 0 is ordinary, 1 is after CR, 2 is after CR LF, and a dot
        // seen in state 2 is doubled. Example: bytes "a\r\n.b" write "a\r\n", then an extra ".",
        // then ".b" at the end, giving "a\r\n..b".
        int pos = 0;
        int idx;
        int start = 0;

        for (idx = 0; idx < message.length; idx++) {
            if (message[idx] == '\r') {
                pos = 1;
            }
            else if (pos == 1 && message[idx] == '\n') {
                pos = 2;
            }
            else if (pos == 2 && message[idx] == '.') {
                serverStream.write(message, start, idx - start);
                start = idx;
                serverStream.write('.'); /* this is the extra '.' inserted at
                                            beginning of lines starting with
                                            '.' */
                pos = 0;
            }
            else {
                pos = 0;
            }
        }

        // start never exceeds idx, so this writes the remaining tail, possibly zero bytes.
        if (start <= idx) {
            serverStream.write(message, start, idx - start);
        }

        // Content that does not end with CRLF gets one, so the terminator stands on its own line.
        if (pos != 2) {
            serverStream.write(new byte[] { '\r', '\n' });
        }

        // From here on a failure might leave a message the server already has, so send no longer
        // records later I/O errors as restartable.
        transactionRestartable = false;

        // sendCommand adds CRLF, so the lone dot forms the end-of-data line.
        sendCommand(".");

        serverCommandWriter.flush();
    }

    /**
     * Reads one reply, possibly multi-line: a line with '-' at index 3 is a continuation, and the
     * final line supplies the three-character code. verbatim keeps every line, while text keeps
     * what follows the code and separator. Example: "250-a" then "250 b" gives code "250" and text
     * "a\nb\n".
     */
    void getReply() throws IOException {
        SMTPReply newReply = new SMTPReply();
        String replyLine = serverReplyReader.readLine();

        newReply.verbatim = "";
        newReply.text = "";
        
        // A line of three characters or fewer ends the loop and is treated as the final line.
        while (replyLine != null && replyLine.length() > 3 && replyLine.charAt(3) == '-') {
    
            newReply.verbatim += replyLine + "\n";
            if (replyLine.length() > 4) {
                newReply.text += replyLine.substring(4) + "\n";
            }
    
            replyLine = serverReplyReader.readLine();
        }
    
        // End of stream, or a final line shorter than three characters, throws an IOException,
        // which send handles like any connection failure.
        if (replyLine == null || replyLine.length() < 3) {
            throw new IOException(
                "SMTP server sent an invalid reply: \"" + 
                (replyLine == null ? "" : replyLine) + "\"");
        }
    
        newReply.verbatim += replyLine + "\n";
        newReply.code = replyLine.substring(0,3);
        if (replyLine.length() > 4) {
            newReply.text += replyLine.substring(4) + "\n";
        }
       
        // reply is replaced only after a complete, valid reply has been read, so after an
        // exception it still holds the previous reply.
        reply = newReply;
        
        logger.logp(Level.FINEST, CLASS, "getReply", reply.verbatim);
       
        return;
    }

}
