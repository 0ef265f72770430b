package com.vmware.vlat.logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Hands out java.util.logging loggers that write to the log file under log/, and to the console only when that file can't be written.
 */
public class LoggerUtils {
    private static final String LOG_DIR = "log";
    private static Handler fileHandler;

    /**
     * Synchronized so that two classes getting loggers at once cannot both create fileHandler; the
     * one handler is then shared by every logger.
     */
    public static synchronized Logger getLogger(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        // Spring Boot routes the parent handlers to its console output, and sets the root level from its own
        logger.setUseParentHandlers(false);
        // INFO whatever the root level is, so FINE and lower records are dropped even if
        // configured elsewhere.
        logger.setLevel(Level.INFO);
        // If opening fails, fileHandler stays null, so each later call tries again and falls back
        // to the console on its own.
        if (fileHandler == null) {
            try {
                // loggers are made in static initialisers, before main prepares the directories
                Files.createDirectories(Paths.get(LOG_DIR));
                // append=true keeps the records of earlier runs in vsam.log.
                fileHandler = new FileHandler(LOG_DIR + "/vsam.log", true);
                fileHandler.setFormatter(new SimpleFormatter());
            } catch (IOException e) {
                // without a log file the records go to the console rather than nowhere
                logger.setUseParentHandlers(true);
                logger.warning("Cannot write the log file under " + LOG_DIR + ": " + e);
                return logger;
            }
        }
        logger.addHandler(fileHandler);
        return logger;
    }
}
