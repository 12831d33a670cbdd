/*
 * Starts Solr core reindexing on a remote indexer through a JSON-over-HTTP JMX bridge, reached at
 * the given URL plus '/jolokia'. buildOptions declares the options. parseCommandLine validates
 * them and fills the instance fields, and it must run before execute. execute sends one SEARCH
 * request to list the indexer's MBeans, derives each core name from its MBean name, and sends one
 * EXEC request for each selected core. The operation and arguments fields decide what EXEC
 * invokes, so a subclass can reuse the whole flow with another MBean operation.
 */
package com.dorvavia.cli.command;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class ReindexCLICommand implements DorvaviaCLICommand {
	static final String SOLR_URL_OPTIONS_SHORT_KEY = "s";
	static final String SOLR_URL_OPTIONS_LONG_KEY = "solr-url";
	static final String SOLR_CORE_OPTIONS_SHORT_KEY = "c";
	static final String SOLR_CORE_OPTIONS_LONG_KEY = "core";
	static final String SOLR_INDEX_ALL_OPTIONS_SHORT_KEY = "a";
	static final String SOLR_INDEX_ALL_OPTIONS_LONG_KEY = "all";

	/**
	 * Indexer endpoint with '/jolokia' appended; it stays null until parseCommandLine runs.
	 */
	private String solrUrlString;
	/**
	 * parseCommandLine sets exactly one selector: with --all, indexToIndex stays null; with
	 * --core, indexAll stays false.
	 */
	private boolean indexAll;
	private String indexToIndex = null;
	/**
	 * The MBean operation signature sent in every EXEC request, and its string arguments; when
	 * arguments is null the request carries no 'arguments' key.
	 */
	protected String operation = "reindex()";
	protected List<String> arguments = null;

	@SuppressWarnings("static-access")
	@Override
	public Options buildOptions() {
		Options options = new Options();

        // OptionBuilder keeps its settings in static state that create() consumes and resets, so
        // each group of calls must come directly before its own create().
        OptionBuilder.hasArgs(1);
        OptionBuilder.isRequired();
        OptionBuilder.withArgName("SOLR URL");
        OptionBuilder.withDescription("Required. A URL pointing to the Solr Index Server (solr-indexer.war).");
        OptionBuilder.withLongOpt(SOLR_URL_OPTIONS_LONG_KEY);

        Option solrUrlOption = OptionBuilder.create(SOLR_URL_OPTIONS_SHORT_KEY);

        options.addOption(solrUrlOption);

        OptionBuilder.hasArgs(1);
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("SOLR CORE");
        OptionBuilder.withDescription(String.format("The Solr Core that will be reindexed. Can not be combined with --%s.", SOLR_INDEX_ALL_OPTIONS_LONG_KEY));
        OptionBuilder.withLongOpt(SOLR_CORE_OPTIONS_LONG_KEY);

        Option solrIndexOption = OptionBuilder.create(SOLR_CORE_OPTIONS_SHORT_KEY);

        options.addOption(solrIndexOption);

        OptionBuilder.hasArgs(0);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(String.format("Reindex all Solr Cores. Can not be combined with --%s.", SOLR_CORE_OPTIONS_LONG_KEY));
        OptionBuilder.withLongOpt(SOLR_INDEX_ALL_OPTIONS_LONG_KEY);

        Option allIndexesOption = OptionBuilder.create(SOLR_INDEX_ALL_OPTIONS_SHORT_KEY);

        options.addOption(allIndexesOption);

        return options;
	}

	@Override
	public void parseCommandLine(CommandLine commandLine) throws MissingArgumentException {
		solrUrlString = commandLine.getOptionValue(SOLR_URL_OPTIONS_SHORT_KEY) + "/jolokia";

		// Giving both selectors, or neither, is rejected; both cases throw
		// MissingArgumentException.
		if(commandLine.hasOption(SOLR_INDEX_ALL_OPTIONS_SHORT_KEY) && commandLine.hasOption(SOLR_CORE_OPTIONS_SHORT_KEY)) {
			throw new MissingArgumentException(String.format("--%s and --%s can not be combined", SOLR_CORE_OPTIONS_LONG_KEY, SOLR_INDEX_ALL_OPTIONS_LONG_KEY));
		} else if(commandLine.hasOption(SOLR_INDEX_ALL_OPTIONS_SHORT_KEY)) {
			indexAll = commandLine.hasOption(SOLR_INDEX_ALL_OPTIONS_SHORT_KEY);
		} else if(commandLine.hasOption(SOLR_CORE_OPTIONS_SHORT_KEY)) {
			indexToIndex = commandLine.getOptionValue(SOLR_CORE_OPTIONS_SHORT_KEY);
		} else {
			throw new MissingArgumentException(String.format("Either --%s or --%s must be provided", SOLR_CORE_OPTIONS_LONG_KEY, SOLR_INDEX_ALL_OPTIONS_LONG_KEY));
		}
	}

	@Override
	public void execute() {
		try {
			// normalize() resolves '.' and '..' path segments once, and the result is used for the
			// search and for every EXEC call.
			String normalizedSolrUrlString = new URI(solrUrlString).normalize().toString();

			HttpClient client = new HttpClient();
			PostMethod post = new PostMethod(normalizedSolrUrlString);

			JsonObject jsonQuery = new JsonObject();

			// A SEARCH request with a wildcard MBean pattern returns, under 'value', the names of
			// all matching MBeans in the solrIndexes group.
			jsonQuery.addProperty("type", "SEARCH");
			jsonQuery.addProperty("mbean", "com.dorvavia:application=solr-indexer,group=solrIndexes,*");

			Gson gson = new Gson();

			post.setRequestEntity(new StringRequestEntity(gson.toJson(jsonQuery), "application/json", "UTF-8"));

			client.executeMethod(post);
			JsonObject jsonResponse = gson.fromJson(post.getResponseBodyAsString(), JsonElement.class).getAsJsonObject();

			// A missing 'value' key is treated as the indexer being unreachable; that exception,
			// like any other here, is caught below and only printed.
			if(jsonResponse != null && jsonResponse.get("value") != null) {
				List<String> availableCores = new ArrayList<String>();
				JsonArray indexArray = (JsonArray) jsonResponse.get("value");
				boolean foundMbean = false;

				// With a single core requested, the loop stops at the first match; with --all,
				// every MBean is reindexed in order, and a failing EXEC stops the remaining ones
				// because its exception leaves the loop.
				for (int i = 0; i < indexArray.size(); i++) {
					String mbeanAddress = indexArray.get(i).getAsString();
					String core = getSolrCoreName(mbeanAddress);

					if(indexToIndex != null && core.equals(indexToIndex)) {
						reindex(mbeanAddress, normalizedSolrUrlString);
						System.out.println("Reindex of '" + core + "' started successfully");
						foundMbean = true;
						break;
					} else if (indexAll) {
						reindex(mbeanAddress, normalizedSolrUrlString);
						System.out.println("Reindex of '" + core + "' started successfully");
					}

					availableCores.add(core);
				}

				if (indexToIndex != null && !foundMbean) {
					System.out.println("Core '" + indexToIndex + "' was not found. These are the available cores:");
					for (String core : availableCores) {
						System.out.println(core);
					}
				}

			} else {
				throw new RuntimeException("Unable to reach Solr Indexer at " + solrUrlString);
			}


		} catch(Exception e) {
			// Failures are printed as a stack trace, and execute returns normally instead of
			// passing them on.
			e.printStackTrace();
		}

	}

	/**
	 * Returns the value of the last ",name=" key, or "" when there is none. For example,
	 * "com.dorvavia:application=solr-indexer,group=solrIndexes,name=public" gives "public".
	 */
	private String getSolrCoreName(String mbeanAddress) {
		String core = "";
		Pattern namePattern = Pattern.compile(".*,name=([^,]*).*");
		// The greedy '.*' makes the last ',name=' win, and the appended ',attr=' key puts a comma
		// after the value, so the capture ends there.
		Matcher m = namePattern.matcher(mbeanAddress + ",attr=asdasd");
		if (m.matches()) {
			core = m.group(1);
		}
		return core;
	}

	/**
	 * Sends one EXEC request that invokes operation on the given MBean, with any arguments as a
	 * JSON string array; the offline subclass, for example, sends ['42'] to
	 * offlineReindexUntil(java.lang.String). A reply that holds 'error' becomes a RuntimeException
	 * carrying that message.
	 */
	private void reindex(String mbeanAddress, String normalizedSolrUrlString) throws HttpException, IOException {
		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod(normalizedSolrUrlString);

		JsonObject jsonQuery = new JsonObject();

		jsonQuery.addProperty("type", "EXEC");
		jsonQuery.addProperty("mbean", mbeanAddress);
		jsonQuery.addProperty("operation", operation);
		if (arguments != null) {
			JsonArray arr = new JsonArray();
			for (String a : arguments) {
				arr.add(new JsonPrimitive(a));
			}
			jsonQuery.add("arguments", arr);
		}

		Gson gson = new Gson();

		post.setRequestEntity(new StringRequestEntity(gson.toJson(jsonQuery), "application/json", "UTF-8"));

		client.executeMethod(post);
		JsonObject jsonResponse = gson.fromJson(post.getResponseBodyAsString(), JsonElement.class).getAsJsonObject();

		if(jsonResponse != null) {
			if(jsonResponse.get("error") != null) {
				throw new RuntimeException(jsonResponse.get("error").getAsString());
			}
		} else {
			throw new RuntimeException("Unable to reach Solr Indexer at " + solrUrlString);
		}
	}

	@Override
	public String getDescription() {
		return "Reindex one or all Solr Cores (runs asynchronously).";
	}

	@Override
	public String getShortUsage() {
		// Renders as '-s <SOLR URL> (-a|-c <SOLR CORE>)', showing -a and -c as alternatives.
		return "-" + SOLR_URL_OPTIONS_SHORT_KEY + " <SOLR URL>" +
				" (-" + SOLR_INDEX_ALL_OPTIONS_SHORT_KEY + "|-" + SOLR_CORE_OPTIONS_SHORT_KEY + " <SOLR CORE>)";
	}

}
