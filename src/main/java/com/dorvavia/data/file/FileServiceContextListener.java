/*
 * On web application start, builds a FileServiceImpl over a storage directory and stores it as a
 * servlet context attribute keyed by the FileService class name, where getFileService finds it.
 * When the configured max age is positive, it also schedules a TemporaryFileCleaner on a
 * single-thread executor and registers the cleaner's MBean. Each setting is read first from a
 * system property, then from a context init parameter, and otherwise falls back to a default. On
 * shutdown the MBean is unregistered and the cleaner is stopped, which also shuts down its
 * executor.
 */
package com.dorvavia.data.file;

import com.dorvavia.application.Application;
import com.dorvavia.application.Hostname;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.StandardManagedBeanName;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class FileServiceContextListener implements ServletContextListener {

    private static final Logger LOG = LogUtil.getLog();

    private static final String MBEAN_GROUP = "TemporaryFileService";

    private Application app;

    private TemporaryFileCleaner cleaner;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        final ServletContext servletContext = sce.getServletContext();

        // This default applies when neither a system property nor an init parameter gives a
        // non-empty directory.
        String dir = getConfigProperty(servletContext, "temporary-file-service-directory", "/tmp/fsi");

        File storageDirectory = new File(dir);

        FileServiceImpl fileService = new FileServiceImpl(storageDirectory);

        servletContext.setAttribute(FileService.class.getName(), fileService);

        // Only the cleaner runs tasks on this executor, and the cleaner's stop() shuts it down.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

        app = ApplicationServletUtil.getApplication(servletContext);

        // A non-numeric value makes parseLong throw and aborts initialization after the service
        // attribute has already been set. Zero or a negative value disables cleaning.
        long cleanerMaxAge = Long.parseLong(getConfigProperty(servletContext, "cleaner-max-age", "168"));

        if (cleanerMaxAge > 0) {
            // The first run is the next occurrence of cleaner-time. The default 168 hours becomes
            // 604,800,000 ms, or seven days. Calendar.DATE makes each later run fall one day after
            // the previous one.
            Date nextRun = getTimeForNextRun(servletContext);

            // max age is configured in hours, the cleaner expects milliseconds
            cleaner = new TemporaryFileCleaner(storageDirectory, cleanerMaxAge * 3600L * 1000L, nextRun, Calendar.DATE, executor);

            cleaner.schedule();

            // A registration failure throws a RuntimeException after the cleaner has already been
            // scheduled.
            registerMBean(app, MBEAN_GROUP, "TemporaryFileCleaner", cleaner.getMBean(), TemporaryFileCleanerMBean.class);
        }
    }


    private void registerMBean(Application app, String group, String name, TemporaryFileCleanerMBean mBean,
            Class<TemporaryFileCleanerMBean> mBeanInterface)
    {
        ManagedBeanRegistry registry = app.getManagedBeanRegistry();

        StandardManagedBeanName beanName = createMBeanName(app, group, name);

        try {
            registry.registerManagedBean(beanName, mBean, mBeanInterface);
        } catch (Exception e) {
            throw new RuntimeException("Couldn't register file service MBean");
        }
    }


    /**
     * unregisterMBean rebuilds this name from the same values, so both must produce identical
     * key/value pairs for the bean to be found.
     */
    private StandardManagedBeanName createMBeanName(Application app, String group, String name)
    {
        StandardManagedBeanName beanName = new StandardManagedBeanName();

        Hostname hostname = app.getHostname();

        beanName.set("host", hostname.getDomainlessHostname());
        beanName.set("application", app.getName());
        beanName.set("module", "TemporaryFileStorage");

        beanName.set("group", group);
        beanName.set("detailLevel", DetailLevel.INFO.toString());
        beanName.set("name", name);
        return beanName;
    }

    /**
     * With the default 03:00, a start at 14:10 gives 03:00 tomorrow, while a start at 02:00 gives
     * 03:00 today. Only hour and minute are set, so seconds and milliseconds keep the current
     * time's values. An unparseable value aborts initialization.
     */
    private Date getTimeForNextRun(final ServletContext servletContext) {
        String cleanerTime = getConfigProperty(servletContext, "cleaner-time", "03:00");

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        try {
            Date parsed = sdf.parse(cleanerTime);

            Calendar timeOfDay = Calendar.getInstance();
            timeOfDay.setTime(parsed);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE));

            Date nextRun = cal.getTime();

            if (nextRun.getTime() < System.currentTimeMillis()) {
                cal.add(Calendar.DATE, 1);         // go to tomorrow since the target time has passed today.

                nextRun = cal.getTime();
            }

            return nextRun;
        } catch (ParseException e) {
            throw new RuntimeException("Couldn't parse cleaner-time property", e);
        }
    }

    /**
     * Blank values count as unset at each level, so an empty system property falls through to the
     * init parameter and then to the default.
     */
    private String getConfigProperty(final ServletContext servletContext, String key, String def) {
        String value = System.getProperty(key);
        if (value == null || value.length() == 0) {
            value = servletContext.getInitParameter(key);
        }
        if (value == null || value.length() == 0) {
            value = def;
        }
        return value;
    }

    /**
     * Unregisters the cleaner MBean and shuts down the cleaner's ScheduledExecutorService.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // app is null only if initialization stopped before reading the application. Unregister
        // failures are only logged, so the cleaner is still stopped.
        if (app != null) {
            unregisterMBean(app, MBEAN_GROUP, "TemporaryFileCleaner");
        }

        if (cleaner != null) {
            cleaner.stop();
        }
    }

    private void unregisterMBean(Application app, String group, String name) {
        StandardManagedBeanName mBeanName = createMBeanName(app, MBEAN_GROUP, name);

        try {
            app.getManagedBeanRegistry().unregisterManagedBean(mBeanName);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Couldn't unregister mbean " + mBeanName, e);
        }
    }

    /**
     * Returns null if contextInitialized has not run, or failed before storing the attribute.
     */
    public static FileService getFileService(ServletContext context) {
        return (FileService) context.getAttribute(FileService.class.getName());
    }

}
