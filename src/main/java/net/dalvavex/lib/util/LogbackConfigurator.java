package net.dalvavex.lib.util;

import ch.qos.logback.classic.BasicConfigurator;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Very simple class to configure our logging framework.
 */
public class LogbackConfigurator {

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Configures Logback to use a logging XML file. The parameter `path` must refer to an XML file that can be read.
	 * 
	 * @param path to the Logback configuration XML file
	 */
	public static void configureFromXmlFile(@NotNull String path)                    {

		// A missing file makes the call return with the current logging setup left in place.
		File file = getConfigurationFile(path);
		
		if (file == null) {
			return;
		}

		LoggerContext          context = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator configurator = new JoranConfigurator();
		
		// The reset drops all existing appenders and levels before the file is applied.
		context.reset();
		
		configurator.setContext(context);

		try {
			configurator.doConfigure(file);
			LoggerFactory.getLogger(LogbackConfigurator.class).info("Logback configured from file {}", file.getAbsolutePath());
		}
		catch (JoranException e) {
			// After a failed parse the context is already reset, so defaults are loaded to keep
			// logging working before the error is reported.
			configureFromDefaults();
			LoggerFactory.getLogger(LogbackConfigurator.class).error("Couldn't configure logback from file {}: {}", file.getAbsolutePath(), e.getMessage());
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Configures Logback using default values.
	 */
	public static void configureFromDefaults() {
		
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		
		context.reset();
		
		BasicConfigurator basicConfigurator = new BasicConfigurator();
		basicConfigurator.configure(context);	
	}

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Configures the root logger to the specific logging level. Valid levels are between 0 and 3.
	 * 
	 * 0 - WARN
	 * 1 - INFO
	 * 2 - DEBUG
	 * 3 - TRACE (or anything more than 2) 
	 * 
	 * @param level to set the root logger to
	 */
	public static void configureLevel(int level) {
		
		Logger logger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		
		switch (level) {
		case 0: logger.setLevel(Level.WARN); break;
		case 1: logger.setLevel(Level.INFO); break;
		case 2: logger.setLevel(Level.DEBUG); break;
		// Any level other than 0, 1 or 2, negative values included, ends up as TRACE.
		default: logger.setLevel(Level.TRACE);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	public static void shutdown() {
		((LoggerContext)LoggerFactory.getILoggerFactory()).stop();
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	@Nullable
	private static File getConfigurationFile(@NotNull String path) {
		
		File config = new File(path);
		
		// Directories and other non-file paths are rejected even when they exist.
		if (config.exists() && config.isFile()) {
			return config;
		}
		
		// If the path is relative, then try our user's home directory.
		if (!config.isAbsolute()) {
			// Absolute paths are never retried under the home directory; only relative ones are.
			config = new File(System.getProperty("user.home"), path);
			
			if (config.exists() && config.isFile()) {
				return config;
			}
		}
		
		return null;
	}
	
}
