/*
 * Runs one pptool command inside a login session. performCommand logs in with the command line's
 * credentials. It sends "delete" to the Delete operation after turning the remaining arguments
 * into content ids, sends "run-java" to RunJava, and rejects any other command. Logout sits in a
 * finally block, so it runs even when the command throws, but only when a username was given.
 */
package com.dorvavia.pptool;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.pptool.operations.Delete;
import com.dorvavia.pptool.operations.RunJava;

import java.io.PrintStream;
import java.util.List;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;

public class CommandDispatcher {

    private final LoginAgent loginAgent;
    private final RunJava runJava;
    private final Delete delete;

    public CommandDispatcher(LoginAgent loginAgent, Delete delete, RunJava runJava) {
        this.loginAgent = loginAgent;
        this.delete = delete;
        this.runJava = runJava;
    }

    public void performCommand(PpToolCommandLine commandLine, PrintStream err) throws MissingArgumentException, MissingOptionException {
        // A failed login throws before the try block, so no logout is attempted afterwards.
        loginAgent.login(commandLine.getUsername(), commandLine.getPassword());
        try {
            String command = commandLine.getCommand();
            if ("delete".equals(command)) {
                ContentId[] contentIds = getContentIdsFromParameter(commandLine.getArgList());
                if (commandLine.isVerboseEnabled()) {
                    delete.enableVerbose();
                }
                delete.delete(contentIds);
            } else if ("run-java".equals(command)) {
                runJava.execute(commandLine.getArgList());
            } else {
                // PpTool.runWithInput catches UnknownCommandException and prints the help text.
                throw new UnknownCommandException("Command '" + command + "' is not recognized.");
            }
        } finally {
            if (commandLine.getUsername() != null) {
                loginAgent.logout();
            }
        }
    }

    /**
     * Converts each argument to a ContentId in list order, so two strings give a two-element
     * array. An empty list throws MissingArgumentException, which performCommand lets propagate.
     */
    ContentId[] getContentIdsFromParameter(List contentIdStrings) throws MissingArgumentException, MissingOptionException {
        ContentId[] contentIds;
        if (contentIdStrings.size() > 0) {
            contentIds = new ContentId[contentIdStrings.size()];
            for (int i = 0; i < contentIdStrings.size(); i++) {
                contentIds[i] = ContentIdFactory.createContentId((String)contentIdStrings.get(i));
            }
        } else {
            throw new MissingArgumentException("No content ids provided");
        }
        return contentIds;
    }

}
