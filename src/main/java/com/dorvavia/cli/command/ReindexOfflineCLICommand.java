/*
 * Reuses the parent reindex flow but invokes offlineReindexUntil(java.lang.String) on each
 * selected core, passing the required -e value as the only argument.
 */
package com.dorvavia.cli.command;

import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class ReindexOfflineCLICommand extends ReindexCLICommand {
	static final String EVENT_ID_OPTIONS_SHORT_KEY = "e";
	static final String EVENT_ID_OPTIONS_LONG_KEY = "event-id";

	public ReindexOfflineCLICommand() {
		super();
		operation = "offlineReindexUntil(java.lang.String)";
		// Capacity one: parseCommandLine adds just the event id, which reindex sends as the single
		// JSON argument.
		arguments = new ArrayList<String>(1);
	}

	@SuppressWarnings("static-access")
	@Override
	public Options buildOptions() {
		Options options = super.buildOptions();

        OptionBuilder.hasArgs(1);
        OptionBuilder.isRequired(true);
        OptionBuilder.withArgName("EVENT ID");
        OptionBuilder.withDescription("Required. The event id up until which Solr should reindex.");
        OptionBuilder.withLongOpt(EVENT_ID_OPTIONS_LONG_KEY);

        Option eventIdOption = OptionBuilder.create(EVENT_ID_OPTIONS_SHORT_KEY);

        options.addOption(eventIdOption);

        return options;
	}

	@Override
	public void parseCommandLine(CommandLine cl) throws MissingArgumentException {
		super.parseCommandLine(cl);
		// Runs after the parent's validation, so a rejected core/all combination throws before the
		// id is added; each call appends one more entry to the list.
		arguments.add(cl.getOptionValue(EVENT_ID_OPTIONS_SHORT_KEY));
	}

	@Override
	public String getDescription() {
		return "Reindex up to a specified event id in one or all Solr Cores (runs asynchronously).";
	}

	@Override
	public String getShortUsage() {
		return super.getShortUsage() + String.format(" -%s <EVENT ID>", EVENT_ID_OPTIONS_SHORT_KEY);
	}

}
