package com.dorvavia.pptool.operations;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.pptool.PpToolSystemExitException;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Given a classname and additional arguments, first calls the constructor for the class with
 * the CmClient as argument, and then calls the run(String[]) method on the instance with the
 * remaining arguments.
 */
public class RunJava {

    static final String RUN_JAVA_FAILED_MESSAGE = "RunJava failed: ";
    private final CmClient cmClient;
    private final PrintStream err;
    private final PrintStream out;
    static final String RUN_METHOD_MISSING_MESSAGE = "Class must have a run method with String[] argument";
    static final String CONSTRUCTOR_MISSING_MESSAGE = "Class must have constructor accepting CmClient as argument";

    public RunJava(CmClient cmClient, PrintStream err, PrintStream out) {
        this.cmClient = cmClient;
        this.err = err;
        this.out = out;
    }

    /**
     * Run java class of a certain name and with specified arguments.
     * @param command command containing classname and run(String[]) arguments
     */
    public void execute(List command) {
        // Rejected before any reflection, because the first element must be the class name.
        if (command == null || command.isEmpty()) {
            throw new IllegalArgumentException("Java class with a run(String[] args) method must be specified");
        }

        try {
            String className = (String)command.get(0);

            Class clazz = Class.forName(className);

            Constructor constructor;

            try {
                constructor = clazz.getConstructor(new Class[] {CmClient.class});
            } catch (NoSuchMethodException e) {
                // Turned into an exit exception with a fixed message instead of the reflective
                // one.
                throw new PpToolSystemExitException(CONSTRUCTOR_MISSING_MESSAGE);
            }

            Object o = constructor.newInstance(new Object[]{cmClient});

            Method method;

            try {
                method = clazz.getMethod("run", new Class[] {String[].class});
            } catch (NoSuchMethodException e) {
                throw new PpToolSystemExitException(RUN_METHOD_MISSING_MESSAGE);
            }

            // Everything after the class name becomes the run arguments. Example: [Foo, a, b]
            // gives {a, b}, and [Foo] alone gives an empty array.
            String[] args = new String[command.size() - 1];

            for (int i = 0; i < args.length; i++) {
                args[i] = (String) command.get(i + 1);
            }

            // wrap args in an Object[] so it is passed as the single argument
            // instead of being expanded into the varargs parameter list
            method.invoke(o, new Object[] {args});

        } catch (PpToolSystemExitException e) {
            // Rethrown unchanged so the catch-all below does not wrap it a second time with the
            // failure prefix.
            throw e;
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the constructor or run arrive wrapped here, so the message
            // of the cause is reported instead.
            throw new PpToolSystemExitException(RUN_JAVA_FAILED_MESSAGE +
                    e.getCause().getMessage());
        } catch (Exception e) {
            // Any other failure, such as an unknown class or a list element that is not a String,
            // is reported with the prefix.
            throw new PpToolSystemExitException(RUN_JAVA_FAILED_MESSAGE +
                    e.getMessage());
        }
    }
}
