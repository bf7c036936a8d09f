/*
 * Builds a Log4j 2 configuration in code and makes it the active one: a single daily rolling file
 * appender named "rolling" at the given path, a root logger, and a fixed set of package loggers
 * that all write to that appender. Before any Log4j work, initialize also publishes the second
 * log's file name and level as system properties under names taken from SKS.PARAM_NAMES.
 * createLogger is the helper that adds each package logger.
 */
package cft.isd.tools.logging;

import cft.isd.sksj.base.SKSJMount;

import com.taltavia.isd.sks.security.SKS;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class SKSJLogger {

    /**
     * Level.toLevel maps an unknown or null sks_log_level to DEBUG, so a misspelt level gives
     * verbose logging rather than an error.
     */
    public static void initialize(String sks_log_level, String sks_path, String fun_log_level, String fun_path) {
        // System.setProperty throws NullPointerException for a null value, so a null fun_path or
        // fun_log_level stops the method before any logging is configured.
        System.setProperty(SKS.PARAM_NAMES.FUN_LOG_NAME.getName(), fun_path);

        System.setProperty(SKS.PARAM_NAMES.FUN_LOG_LEVEL.getName(), fun_log_level);
        Level level = Level.toLevel(sks_log_level);

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        // Only ERROR and above from Log4j's own status logger are shown while this configuration
        // is built and applied.
        builder.setStatusLevel(Level.ERROR);
        builder.setConfigurationName("sksj_log_configuration");

        // %pid prints the process id, and SKSJMount.sksjID is the text printed when the id cannot
        // be found; %-5p pads the level to five characters and %c{1} keeps only the last segment
        // of the logger name.
        LayoutComponentBuilder layoutBuilder = builder.newLayout("PatternLayout")
                .addAttribute("pattern", "%d [%pid{" + SKSJMount.sksjID + "}] %-5p [%c{1}] %m%n");
        // With modulate true, rollover lines up with the smallest unit in filePattern, here a day,
        // so a log at "sks.log" is renamed to "sks.log_" plus the yyyy-MM-dd date at each day
        // boundary.
        ComponentBuilder triggeringPolicy = builder.newComponent("Policies")
                .addComponent(builder.newComponent("TimeBasedTriggeringPolicy").addAttribute("modulate", "true"));
        AppenderComponentBuilder rollingFile = builder.newAppender("rolling", "RollingFile");
        rollingFile.addAttribute("fileName", sks_path);
        rollingFile.addAttribute("filePattern", sks_path + "_%d{yyyy-MM-dd}");
        rollingFile.add(layoutBuilder);
        rollingFile.addComponent(triggeringPolicy);
        builder.add(rollingFile);

        RootLoggerComponentBuilder rootLogger = builder.newRootLogger(level);
        rootLogger.add(builder.newAppenderRef("rolling"));

        // These two packages never log below INFO: isMoreSpecificThan(INFO) is true for INFO,
        // WARN, ERROR, FATAL and OFF, so ERROR stays ERROR while DEBUG or TRACE becomes INFO.
        createLogger(builder, "com.taltavia.xml.dsig", level.isMoreSpecificThan(Level.INFO) ? level : Level.INFO);
        createLogger(builder, "com.taltavia.appmod", level.isMoreSpecificThan(Level.INFO) ? level : Level.INFO);
        createLogger(builder, "ru.fentetec.web.xmlsig.safetouch", level);
        createLogger(builder, "com.taltavia.bankplus", level);
        createLogger(builder, "cft.isd.security.sks", level);
        createLogger(builder, "cft.isd.tools", level);
        createLogger(builder, "com.taltavia.isd.sks", level);
        createLogger(builder, "com.taltavia.isd.tools", level);
        createLogger(builder, "funaux", level);

        builder.add(rootLogger);

        // Replaces the running configuration, so loggers obtained before this call pick up the new
        // levels and appender.
        Configurator.reconfigure(builder.build());
    }

    /**
     * Adds a logger of the package that writes through the "rolling" appender. Additivity is off so
     * an event is not also passed to root and written twice to the same file.
     */
    private static void createLogger(ConfigurationBuilder<BuiltConfiguration> builder, String packageName, Level level) {
        builder.add(builder
                .newLogger(packageName, level)
                .add(builder.newAppenderRef("rolling"))
                .addAttribute("additivity", false));
    }

}
