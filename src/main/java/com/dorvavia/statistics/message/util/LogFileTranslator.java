/*
 * A command-line tool that opens each log file named in the arguments and prints every message to
 * standard output. Each message is prefixed with its time, turned into a Date. Files are read in
 * argument order.
 */
package com.dorvavia.statistics.message.util;

import com.dorvavia.statistics.message.impl.LogFile;
import com.dorvavia.statistics.message.impl.LogFileReader;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Print out the content of a log file.
 * 
 */
public class LogFileTranslator {
    protected final static String CLASS = LogFileTranslator.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    public static void main(String[] args) throws Exception {
        // An exception from one file ends the run, so later files are not printed.
        for (int fileNum = 0; fileNum < args.length; fileNum++) {
            printLogFile(System.out, new File(args[fileNum]));
        }
    }
    
    public static void printLogFile(PrintStream out, File file) throws Exception {
        LogFile logFile = new LogFile(file);
        LogFileReader reader = logFile.getReader();

        LogMsg msg = null;

        // A null from the reader marks the end of the file's messages.
        while ((msg = reader.getMsg()) != null) {
            out.print("Message date " + new Date(msg.getTime()) + ": ");
            out.println(msg);
        }
        
    }
}
