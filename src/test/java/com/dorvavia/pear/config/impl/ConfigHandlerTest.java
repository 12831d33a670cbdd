/*
 * Drives ConfigHandler as an Ant task, with a Project that supplies default.* and ref.* properties
 * or answers prompts, and as a main in a child JVM. The defaults are either the shipped
 * pear/default directory found on the class path or a small two-type directory written into the
 * temp dir. Results are checked in the .properties files written to the config dir, in the task's
 * module instances, and in Project properties the task sets. The small defaults exercise computed
 * values and dependencies: Top depends on Base, which has two computed values in a set order.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;

/**
 * Configures an installation from the shipped defaults directory (pear/default) as an Ant task and as main.
 */
public class ConfigHandlerTest extends TestBase
{
    /**
     * Locates the shipped defaults through one of their files, because the class loader gives a
     * resource URL, not a directory. new File(URI) accepts only file: URIs, so the resources must
     * lie in a plain directory.
     */
    private File defaultsDir() throws Exception
    {
        return new File(getClass().getClassLoader().getResource("pear/default/ConfigTypes.properties").toURI())
            .getParentFile();
    }

    public void testAntTaskConfiguresThePearInstance() throws Exception
    {
        File configDir = new File(getTempDir(), "config");
        ConfigHandler task = new ConfigHandler();
        Project project = new Project();
        // A default.<type>.<key> project property overrides the shipped value: here the PEAR
        // type's host, which must appear as config.host in the written j2eecontainer.properties.
        project.setProperty("default.PEAR.host", "localhost.test");
        task.setProject(project);
        task.setDefaultsdir(defaultsDir());
        task.setConfigdir(configDir);
        task.setCustomdir(new File(getTempDir(), "custom"));
        task.execute();

        Properties pear = load(new File(configDir, "j2eecontainer.properties"));
        assertEquals("localhost.test", pear.getProperty("config.host"));
        assertEquals("PEAR", pear.getProperty("meta.configType"));
        // The instance list must map j2eecontainer under the PEAR type, and the task must have set
        // config.pear.j2ee.brand in the project.
        assertEquals("j2eecontainer", load(new File(configDir, "SiteInstances.properties")).getProperty("ref.PEAR.j2eecontainer"));
        assertEquals("j2eenotpresent", project.getProperty("config.pear.j2ee.brand"));
    }

    public void testMainReadsTheCustomDirAndRejectsAMissingDefaultsDir() throws Exception
    {
        File custom = new File(getTempDir(), "custom");
        File configDir = new File(getTempDir(), "config");
        // The arguments are in the order customdir, configdir, defaultsdir. The custom dir does
        // not exist yet, and the run must still succeed with the shipped host.
        String out = java(custom.getPath(), configDir.getPath(), defaultsDir().getPath());
        assertFalse(out, out.contains("Exception"));
        assertEquals("localhost", load(new File(configDir, "j2eecontainer.properties")).getProperty("config.host"));

        // a custom type without its definition fails the run
        custom.mkdirs();
        // ref.types.Extra names a type that has no Extra.properties in either directory.
        write(new File(custom, "ConfigTypes.properties"), "ref.types.Extra=Extra\n");
        assertTrue(java(custom.getPath(), configDir.getPath(), defaultsDir().getPath())
            .contains("Couldn't find definition of type 'Extra'"));

        ConfigHandler task = new ConfigHandler();
        task.setProject(new Project());
        task.setDefaultsdir(new File(getTempDir(), "missing"));
        task.setConfigdir(configDir);
        task.setCustomdir(custom);
        try {
            task.execute();
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid 'defaultsdir'"));
        }
    }

    public void testAChangedComputedValueRecomputesTheReferrersWhenTheLastIsUnchanged() throws Exception
    {
        File defaults = twoTypeDefaults();
        ConfigHandler task = new ConfigHandler();
        Project project = new Project();
        // This adds an instance top of type Top through a project property. The defaults name no
        // Base instance, so Base's instance must come from the task with autocreate set.
        project.setProperty("ref.instances.top", "Top");
        task.setProject(project);
        task.setDefaultsdir(defaults);
        task.setConfigdir(new File(getTempDir(), "config"));
        task.setCustomdir(new File(getTempDir(), "custom"));
        task.setAutocreate(true);
        task.execute();
        // There is one instance of each type. Base's instance name is read from the module, since
        // the test never sets it.
        AbstractModule base = (AbstractModule) task.getModuleInstances("Base").get(0);
        AbstractModule top = (AbstractModule) task.getModuleInstances("Top").get(0);
        // After the first run, top keeps its computed default "old".
        assertEquals("old", top.getProperty("mark"));

        // the first computed value of base changes, the last does not
        project.setProperty("default." + base.getName() + ".first", "b");
        // Top's new value waits in the project and reaches top only if recomputing base also
        // recomputes its referrers. computedOrder is "first, last", so only the first value
        // changes here. Top must still pick up the new value when the last computed value is
        // unchanged.
        project.setProperty("default.top.mark", "new");
        base.computeProperties();
        assertEquals("b", base.getProperty("first"));
        assertEquals("new", top.getProperty("mark"));
    }

    public void testGoingBackAtTheFirstDependencyAsksTheTypeBeforeAgain() throws Exception
    {
        File defaults = twoTypeDefaults();
        ConfigHandler task = new ConfigHandler();
        Project project = new Project();
        final List<String> prompts = new ArrayList<String>();
        project.setInputHandler(new InputHandler() {
            public void handleInput(InputRequest request)
            {
                // "<" at the first choice of the Base that Top depends on, the defaults elsewhere
                boolean back = request.getPrompt().startsWith("Please choose Base") && !prompts.toString().contains("Please choose Base");
                prompts.add(request.getPrompt());
                // The answer is computed before the prompt is recorded, so the current prompt
                // cannot count as an earlier Base choice. Yes/no prompts get "y", that one Base
                // prompt gets "<", and all others get an empty answer.
                request.setInput(request.getPrompt().contains("(y,n)") ? "y" : back ? "<" : "");
            }
        });
        task.setProject(project);
        task.setDefaultsdir(defaults);
        task.setConfigdir(new File(getTempDir(), "config"));
        task.setCustomdir(new File(getTempDir(), "custom"));
        // In interactive mode the task asks its questions through the project's input handler.
        task.setInteractive(true);
        task.execute();

        // Going back must lead to the question of which Base instance to configure. top must still
        // end up referring to the base instance.
        assertTrue(prompts.toString(), prompts.toString().contains("Choose Base instance to configure"));
        assertEquals("base", load(new File(getTempDir(), "config/top.properties")).getProperty("ref.meta.Base"));
    }

    /** Defaults of the PEAR type and of a type Top that depends on a type Base with two computed values. */
    private File twoTypeDefaults() throws Exception
    {
        File defaults = new File(getTempDir(), "default");
        defaults.mkdirs();
        // ConfigTypes lists the three types, and ConfigInstances gives PEAR its instance
        // j2eecontainer. Top declares Base in meta.dependsOnTypes and has a configPrio of 1
        // against Base's 0.
        write(new File(defaults, "ConfigTypes.properties"), "ref.types.PEAR=PEAR\nref.types.Base=Base\nref.types.Top=Top\n");
        write(new File(defaults, "ConfigInstances.properties"), "ref.instances.j2eecontainer=PEAR\n");
        write(new File(defaults, "PEAR.properties"), "meta.configType=PEAR\nmeta.configPrio=0\nconfig.host=localhost\n");
        // meta.computedOrder gives Base's computed values the order first, then last.
        write(new File(defaults, "Base.properties"), "meta.configType=Base\nmeta.configPrio=0\nmeta.computedOrder=first, last\n"
            + "config.port=1\ncomputed.first=a\ncomputed.last=z\n");
        write(new File(defaults, "Top.properties"), "meta.configType=Top\nmeta.configPrio=1\nmeta.dependsOnTypes=Base\n"
            + "config.size=2\ncomputed.mark=old\n");
        return defaults;
    }

    private static Properties load(File file) throws Exception
    {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            // The stream is closed in finally, so a failed load does not leave the file open.
            in.close();
        }
        return props;
    }

    private static void write(File file, String text) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        // ISO-8859-1 is the encoding Properties.load uses for a byte stream, so the files are read
        // back exactly as written.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    private String java(String... args) throws Exception
    {
        // Runs ConfigHandler's main in a child JVM and returns its output, so failures show up as
        // printed text rather than as exceptions here.
        return new JavaMain(getTempDir(), ConfigHandler.class.getName(), new String[0], args).run("");
    }
}
