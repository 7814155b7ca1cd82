/*
 * Holds the log settings as a map from Config keys to strings. An unset key reads as null;
 * LogManager treats a null name part or head as empty, and a null logDir as file logging switched
 * off.
 */
package eldano.sinde.baselibrary.logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the log files written by LogManager.
 */
public class LogConfig {

    public enum Config {
        /** directory of the log files */
        logDir,
        /** first line of each new log file */
        logContentHead,
        /** file name part before the date */
        logFileName_head,
        /** file name part after the date */
        logFileName_foot
    }

    private final Map<Config, String> configs = new HashMap<>();

    /**
     * Returns the map itself, so changes made through it change these settings.
     */
    public Map<Config, String> getConfigs() {
        return configs;
    }

    public LogConfig set(Config key, String value) {
        configs.put(key, value);
        return this;
    }

    public String get(Config key) {
        return configs.get(key);
    }
}
