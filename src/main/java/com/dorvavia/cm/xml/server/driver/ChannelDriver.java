/*
 * Drives one channel: a chain of input nodes feeds packets to a fixed pool of worker threads, and
 * each worker runs the same loop of getData followed by handleResult with retries. The constructor
 * reads the channel settings and creates the threads unstarted. start builds the node chain from
 * configuration when no input node was given, then starts every thread. stop clears the running
 * flag, stops the chain head, interrupts the workers and joins them within one shared grace time.
 * Subclasses supply handleResult, whose return value is read as a failure flag, and may override
 * handleFinalFailure.
 */
package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.cm.xml.server.input.InputSource;
import com.dorvavia.cm.xml.server.translate.InBetween;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The channel reads data from its chain of InputNodes and hands every packet
 * to <code>handleResult</code>.
 * <p/>
 * The amount of time the channel is allowed to take to close (in case it cannot read
 * new data to process) is  specified by the field waitTime.
 *
 */
@PublicApi
public abstract class ChannelDriver implements Runnable {

    protected static final String CLASS = ChannelDriver.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * These counters are shared by all workers of the channel; handledPackets counts every
     * attempt, and successfulPackets only the attempts whose handleResult returned false.
     */
    long handledPackets;
    long successfulPackets;
    boolean needsConfiguration = false;
    protected String channelName;
    private int threadCount;
    private int retries;
    private long retryDelay;

    /**
     * Head of the input chain: after setupChannel this is the last translator, which wraps the one
     * before it and, at the end, the input source.
     */
    protected InputNode nextNode;

    /**
     * volatile because stop sets it from another thread while workers read it in run and
     * handleResultWithRetries.
     */
    protected volatile boolean running;
    private ThreadGroup threadGroup;
    private Thread[] threads;
    /**
     * Total time stop spends joining all workers together, not a limit per thread.
     */
    private final long waitTime = 5000; // Max five seconds for worker to close
    private final ConfigRead config;

    /**
     * No threads or thread group are created here.
     */
    ChannelDriver() {
        config = null;
        this.running = true;
    }

    public ChannelDriver(ConfigRead config) {
        this.channelName = config.getString("name");
        this.threadCount = config.getInt("threadCount");
        setRetries(config.getInt("retries"));
        // retryDelay is configured in seconds and kept in milliseconds, e.g. 3 becomes 3000; the
        // long literal keeps the product from overflowing int.
        setRetryDelay(config.getInt("retryDelay") * 1000L);

        logger.info("Setting up channel" + "\n"
                + "Channel name:" + this.channelName + "\n"
                + "Channel type:" + getClass().getName() + "\n"
                + "Thread count:" + this.threadCount);

        this.config = config;

        // The threads are created but not started; each one runs this object's run method, so all
        // workers share its state.
        createThreads();
    }

    public ChannelDriver(ConfigRead config, InputNode input) {
        this(config);
        this.nextNode = input;
    }

    public ChannelDriver(ConfigRead config, Object[] dependencies){
        // The first InputSource among the dependencies becomes the input node; finding none, or
        // getting a null array, throws IllegalArgumentException.
        this(config, findInputSource(dependencies));
    }

    /**
     * Get the InputSource object from the list of available objects supplied by the ChannelDriver constructor
     *
     * @param objs Supplied objects
     * @return First InputSource object found
     */
    private static InputSource findInputSource(Object[] objs) {
        if (objs != null) {
            for (int index = 0; index < objs.length; index++) {
                if (objs[index] instanceof InputSource) {
                    return (InputSource) objs[index];
                }
            }
        }

        throw new IllegalArgumentException("No input source supplied");
    }

    private void createThreads() {
        // The group lets stop interrupt all workers with one call; threads are named like
        // 'ordersworker0'.
        this.threadGroup = new ThreadGroup("Channel:" + this.channelName);
        this.threads = new Thread[this.threadCount];

        for (int i = 0; i < this.threadCount; i++) {
            this.threads[i] = new DorvaviaThread(threadGroup, this, channelName + "worker" + Integer.toString(i));
        }
    }

    /**
     * Creates the input source and the translators of the channel.
     */
    private void setupChannel() throws ConfigReadException {
        logger.info("Setup channel " + this.channelName + ".");

        // Skipped when an input node was supplied to the constructor, so any configured source and
        // translators are then not built.
        if (this.nextNode == null) {

            ConfigRead inputConfig = this.config.getSubConfig("inputSource");

            this.nextNode = createInputSource(inputConfig);

            logger.info("Input source found:" + this.nextNode.getClass().getName());

            // Translators are read as translator0, translator1 and so on, until the first missing
            // index; each one wraps the current head. With two translators the chain is
            // translator1, then translator0, then the input source, and id in the log runs 1, 2.
            int id = 1;
            String idString = "translator0";
            while (this.config.hasSubConfig(idString)) {
                ConfigRead translatorConfig = this.config.getSubConfig(idString);

                InBetween tmpNode = createInBetween(translatorConfig, this.nextNode);

                this.nextNode = tmpNode;
                logger.info("Translator(" + id + ") found:" + this.nextNode.getClass().getName());
                idString = "translator" + (id++);
            }
        }
    }

    public String getName() {
        return this.channelName;
    }

    private InputNode createInputSource(ConfigRead config) {
        // The configured class needs a public constructor that takes a ConfigRead.
        return (InputNode) createNode(config, InputSource.class);
    }

    private InBetween createInBetween(ConfigRead config, InputNode input) {
        // A translator class needs a public constructor that takes a ConfigRead and an InputNode.
        return (InBetween) createNode(config, input, InBetween.class);
    }

    /**
     * Called once per attempt on a worker thread: returning true marks the packet as failed,
     * returning false marks it as successful, and an exception leads to a retry.
     */
    protected abstract boolean handleResult(String result) throws Exception;

    /**
     * Starts the channel by setting up the channel and starting the thread.
     */
    public void start() {
        // Thread.start may be called only once per thread, so a second start on the same threads
        // throws IllegalThreadStateException.
        if (this.nextNode == null) {
            setupChannel();
        }

        // Set before the threads start, so that after an earlier stop the run loop does not exit
        // at once.
        this.running = true;

        for (int i = 0; i < this.threads.length; i++) {
            this.threads[i].start();
        }
    }

    protected void increaseHandledPackets() {
        handledPackets++;
    }

    protected void increaseSuccesfulPackets() {
        successfulPackets++;
    }

    /**
     * Returns true whenever handleResult returned, whatever its value, and false only after an
     * exception, which tells the caller to try again.
     */
    private boolean tryToHandleResult(int attempt, String result, InputData inputData) {
        try {
            boolean failed = false;

            try {
                failed = handleResult(result);
            } finally {
                // Counted in finally, so every attempt adds one, whether or not it threw; a packet
                // tried three times adds three.
                increaseHandledPackets();
            }

            if (!failed) {
                increaseSuccesfulPackets();
            }

            // On a normal return, releaseInput gets the failure flag and no error text.
            inputData.releaseInput(failed, null);

            return true;
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "run", "Uncaught exception from processing - import failed, "
                    + "channel=" + channelName, e);

            // attempt counts from 0: with retries = 2, attempts 0 and 1 wait retryDelay and return
            // false, while attempt 2 reports final failure with attempts = 3.
            if (attempt < retries) {
                logger.logp(Level.INFO, CLASS, "run",
                        "Will retry " + (retries - attempt) + " more times");

                synchronized (this) {
                    try {
                        // Waits on this object's monitor, so an interrupt from stop ends the delay
                        // early; the interrupt is swallowed, and the caller's running check then
                        // ends the loop.
                        this.wait(this.retryDelay);
                    } catch (InterruptedException e2) {
                    }
                }
            } else {
                handleFinalFailure(attempt + 1, e, inputData);
            }
        }

        return false;
    }

    protected void handleFinalFailure(int attempts, Exception e, InputData inputData) {
        // The full stack trace becomes the error text passed to releaseInput along with the error
        // flag.
        StringWriter error = new StringWriter();
        PrintWriter errorWriter = new PrintWriter(error);
        e.printStackTrace(errorWriter);
        errorWriter.flush();

        try {
            // A failure while releasing is only logged, so the worker goes on to the next packet.
            inputData.releaseInput(true, error.getBuffer().toString());
        } catch (Exception e2) {
            logger.logp(Level.SEVERE, CLASS, "run", "Got exception when trying to release input, can't clean up", e2);
        }
    }

    /**
     * Handles one packet of input data, retrying on failure.
     */
    public void handleResultWithRetries(InputData inputData) {
        String result = null;

        try {
            // getString rethrows any exception stored with setException, and it turns a reader
            // into text only once, so every retry sees the same string.
            result = inputData.getString();
        } catch (Exception ex) {
            // can't get the input data, skipping
            logger.logp(Level.SEVERE, CLASS, "run", "Couldn't get input, skipping", ex);
            // A packet whose input can't be read is dropped without releaseInput and without being
            // counted.
            return;
        }

        int retry = 0;

        // Allows at most retries + 1 attempts; once running is cleared the retries stop, and no
        // final failure is reported.
        while (this.running && retry < this.retries + 1) {
            if (tryToHandleResult(retry, result, inputData)) {
                return;
            } else {
                ++retry;
            }
        }
    }

    public void run() {
        try {
            while (this.running) {
                // Every worker pulls from the same chain head, so packets are spread over the
                // threads.
                InputData inputData = this.nextNode.getData();

                handleResultWithRetries(inputData);
            }
        } catch (RuntimeException e) {
            logger.logp(Level.WARNING, CLASS, "run", "Unexpected exception", e);
            // Rethrown after logging, which ends only this worker thread.
            throw e;
        } catch (Error e) {
            // if we are stopping don't report "threaddeath" errors
            if (this.running || !(e instanceof ThreadDeath)) {
                logger.log(Level.WARNING, "Unexpected error", e);
            }

            throw e;
        } finally {
            // The channel name is passed as a log parameter, not appended to the message.
            logger.logp(Level.INFO, CLASS, "run", "Channel closed", new Object[]{this.channelName});
        }
    }

    /**
     * Stops the channel, by stopping the threads.
     */
    public void stop() {
        logger.logp(Level.INFO, CLASS, "run", "Closing channel", new Object[]{this.channelName});

        this.running = false;

        // The chain head is stopped before the workers are interrupted; the interrupt wakes any
        // worker waiting out a retry delay.
        this.nextNode.stop();
        this.threadGroup.interrupt();

        /* Wait for the workers, but only up to a shared grace time
         * so that stopping does not block indefinitely. */
        long afterTime = System.currentTimeMillis() + waitTime;

        // An interrupt of the thread calling stop ends the joins early, and the remaining workers
        // are not waited for.
        try {
            for (int i = 0; i < this.threads.length; i++) {
                long nowTime = System.currentTimeMillis();
                // Shares the 5000 ms before afterTime over all threads: if the first join takes
                // 4000 ms, the second waits about 1000. Once the deadline has passed, each
                // remaining join gets 1 ms, because join(0) would wait forever.
                long waitTime = afterTime - nowTime;

                if (waitTime <= 0) {
                    waitTime = 1;
                }

                this.threads[i].join(waitTime);

                if (this.threads[i].isAlive()) {
                }
            }
        } catch (InterruptedException e) {
            // Do nothing, not our problem
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public long getHandledPackets() {
        return handledPackets;
    }

    public long getSuccessfullyHandledPackets() {
        return successfulPackets;
    }

    void setRetries(int newRetries) {
        this.retries = newRetries;
    }

    int getRetries() {
        return this.retries;
    }

    void setRetryDelay(long delay) {
        this.retryDelay = delay;
    }

    long getRetryDelay() {
        return this.retryDelay;
    }

    /**
     * Creates a new instance of the supplied classname
     *
     * @param className  Class name
     * @param superClass A class the created object must extend
     * @param types      The types of the arguments sent to the constructor
     * @param args       The arguments (must correspond with the types)
     */
    private Object createInstance(String className, Class superClass, Class[] types, Object[] args) {
        // Returns null when the class can't be loaded or constructed, and the reason is only
        // logged. A class that does not extend superClass throws ClassCastException, which is not
        // caught here.
        Object retVal = null;

        try {
            Class theClass = Class.forName(className);

            if (superClass != null && !superClass.isAssignableFrom(theClass)) {
                throw new ClassCastException("Class " + className + " does not extend " + superClass.getName());
            }

            // getConstructor finds only public constructors whose parameter types match exactly
            // and in order.
            Constructor constructor = theClass.getConstructor(types);
            retVal = constructor.newInstance(args);
        } catch (ClassNotFoundException cnfe) {
            logger.logp(Level.SEVERE, CLASS, "createInstance", "Could not create instance.", cnfe);
        } catch (NoSuchMethodException nsme) {
            logger.logp(Level.SEVERE, CLASS, "createInstance", "Could not create instance.", nsme);
        } catch (InvocationTargetException ite) {
            logger.logp(Level.SEVERE, CLASS, "createInstance", "Could not create instance.", ite);
        } catch (InstantiationException ie) {
            logger.logp(Level.SEVERE, CLASS, "createInstance", "Could not create instance.", ie);
        } catch (IllegalAccessException iae) {
            logger.logp(Level.SEVERE, CLASS, "createInstance", "Could not create instance.", iae);
        } catch (SecurityException se) {
            logger.logp(Level.SEVERE, CLASS, "createInstance", "Could not create instance.", se);
        }

        return retVal;
    }

    /**
     * Creates an input node as declared in the configuration.
     */
    private Object createNode(ConfigRead config, Class superClass) {
        String className = config.getString("className");
        // Input sources are built through a constructor that takes only their ConfigRead.
        Class[] types = {ConfigRead.class};
        Object args[] = {config};
        Object retVal = createInstance(className, superClass, types, args);

        return retVal;
    }

    /**
     * Creates a node placed after the given input node, as declared in the configuration.
     */
    private Object createNode(ConfigRead config, InputNode input, Class superClass) {
        String className = config.getString("className");
        // A translator gets its own config plus the node it reads from, which is how the chain is
        // linked.
        Class[] types = {ConfigRead.class, InputNode.class};
        Object[] args = {config, input};
        Object retVal = createInstance(className, superClass, types, args);

        return retVal;
    }
}
