package com.dorvavia.test.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A main class run as a user runs it: in a JVM of its own on this test's class path, in a given directory.
 */
public class JavaMain
{
    private final List<String> _command = new ArrayList<String>();
    private File _dir;
    private Process _process;
    private final java.util.Map<String, String> _environment = new java.util.HashMap<String, String>();

    /** jvmArgs may hold "-D..." settings and "-cp" with entries to put before this class path. */
    public JavaMain(File dir, String mainClass, String[] jvmArgs, String... args)
    {
        _dir = dir;
        String classPath = System.getProperty("java.class.path");
        _command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (int i = 0; i < jvmArgs.length; i++) {
            if ("-cp".equals(jvmArgs[i])) {
                classPath = jvmArgs[++i] + File.pathSeparator + classPath;
            } else {
                _command.add(jvmArgs[i]);
            }
        }
        _command.add("-cp");
        _command.add(classPath);
        _command.add(mainClass);
        _command.addAll(Arrays.asList(args));
    }

    /** Sets an environment variable of the JVM. */
    public JavaMain env(String name, String value)
    {
        _environment.put(name, value);
        return this;
    }

    /** Starts the JVM; its output and error output both go to getInputStream(). */
    public JavaMain start() throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder(_command).directory(_dir).redirectErrorStream(true);
        builder.environment().putAll(_environment);
        _process = builder.start();
        return this;
    }

    public Process getProcess()
    {
        return _process;
    }

    /** Starts the JVM, writes stdin to it and returns its output once it has ended. */
    public String run(String stdin) throws Exception
    {
        start();
        OutputStream in = _process.getOutputStream();
        in.write(stdin.getBytes("UTF-8"));
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream processOut = _process.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = processOut.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        _process.waitFor();
        return out.toString("UTF-8");
    }

    public int exitValue()
    {
        return _process.exitValue();
    }
}
