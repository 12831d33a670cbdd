/*
 * Reindexes a given set of content ids, reusing the parent reindex command's options and
 * behaviour. The constructor sets the inherited operation and arguments fields. parseCommandLine
 * adds exactly one argument: a comma-separated id string taken either from --content-ids or from
 * the whole text of the file named by --file. Giving both options, or neither, is reported as a
 * parse error.
 */
package com.dorvavia.cli.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class ReindexBatchCLICommand extends ReindexCLICommand
{
    /**
     * String keys, used with the String overloads of hasOption and getOptionValue.
     */
    static final String CONTENT_IDS_OPTIONS_SHORT_KEY = "l";

    static final String CONTENT_IDS_OPTIONS_LONG_KEY = "content-ids";

    static final String CONTENT_IDS_FILE_OPTIONS_SHORT_KEY = "f";

    static final String CONTENT_IDS_FILE_OPTIONS_LONG_KEY = "file";

    public ReindexBatchCLICommand()
    {
        // Names a reindex operation whose single parameter is String[], written in JVM type
        // notation.
        operation = "reindex([Ljava.lang.String;)";
        // Capacity 1, because a successful parse adds exactly one element.
        arguments = new ArrayList<>(1);
    }

    @Override
    public Options buildOptions()
    {
        Options options = super.buildOptions();

        OptionBuilder.hasArgs(1);
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("CONTENT ID LIST");
        OptionBuilder.withDescription("A list of comma separated content ids. Can not be combined with --file.");
        OptionBuilder.withLongOpt(CONTENT_IDS_OPTIONS_LONG_KEY);
        Option contentIdsOption = OptionBuilder.create(CONTENT_IDS_OPTIONS_SHORT_KEY);

        options.addOption(contentIdsOption);

        OptionBuilder.hasArgs(1);
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("CONTENT ID FILE");
        OptionBuilder.withDescription("A path pointing to a file with comma separated content ids. "
                + "Can not be combined with --content-ids.");
        OptionBuilder.withLongOpt(CONTENT_IDS_FILE_OPTIONS_LONG_KEY);
        Option contentIdsFileOption = OptionBuilder.create(CONTENT_IDS_FILE_OPTIONS_SHORT_KEY);

        options.addOption(contentIdsFileOption);

        return options;
    }

    @Override
    public void parseCommandLine(CommandLine cl) throws MissingArgumentException
    {
        // The parent's parsing, including the -c value, runs before the id options are examined.
        super.parseCommandLine(cl);

        // MissingArgumentException is used for this conflict, so the main class prints usage
        // rather than a stack trace.
        if (cl.hasOption(CONTENT_IDS_OPTIONS_SHORT_KEY) && cl.hasOption(CONTENT_IDS_FILE_OPTIONS_SHORT_KEY)) {
            throw new MissingArgumentException(String.format("--%s and --%s can not be combined",
                    CONTENT_IDS_OPTIONS_LONG_KEY, CONTENT_IDS_FILE_OPTIONS_LONG_KEY));
        } else if (cl.hasOption(CONTENT_IDS_OPTIONS_SHORT_KEY)) {
            // The value is kept unsplit, e.g. "-l a,b,c" adds the single string "a,b,c".
            arguments.add(cl.getOptionValue(CONTENT_IDS_OPTIONS_SHORT_KEY));
        } else if (cl.hasOption(CONTENT_IDS_FILE_OPTIONS_SHORT_KEY)) {
            try {
                File file = new File(cl.getOptionValue(CONTENT_IDS_FILE_OPTIONS_SHORT_KEY));

                StringBuffer fileData = new StringBuffer();
                BufferedReader reader = new BufferedReader(new FileReader(file));
                char[] buf = new char[1024];
                int numRead = 0;

                // Reads the entire file in chunks of up to 1024 characters until read returns -1.
                while ((numRead = reader.read(buf)) != -1) {

                    String readData = String.valueOf(buf, 0, numRead);
                    fileData.append(readData);

                }

                reader.close();

                // trim removes only leading and trailing whitespace, e.g. file text "a,\nb\n"
                // becomes "a,\nb".
                arguments.add(fileData.toString().trim());

            } catch (Exception e) {
                // File errors become a RuntimeException, not a ParseException, so the main class
                // prints a stack trace instead of usage.
                throw new RuntimeException(e);
            }
        } else {
            // Neither option given: reported through the same usage path as the conflict above.
            throw new MissingArgumentException(String.format("Either --%s or --%s must be provided",
                    CONTENT_IDS_OPTIONS_LONG_KEY, CONTENT_IDS_FILE_OPTIONS_LONG_KEY));
        }
    }

    @Override
    public String getDescription()
    {
        return "Reindex a list of contents in one or all Solr Cores (runs asynchronously).";
    }

    @Override
    public String getShortUsage()
    {
        // Appends the choice to the parent's usage, giving "<parent usage> (-l <CONTENT ID
        // LIST>|-f <CONTENT ID FILE>)".
        return String.format("%s (-%s <CONTENT ID LIST>|-%s <CONTENT ID FILE>)", super.getShortUsage(),
                CONTENT_IDS_OPTIONS_SHORT_KEY, CONTENT_IDS_FILE_OPTIONS_SHORT_KEY);
    }
}
