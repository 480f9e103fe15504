/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers loading a "key value" configuration file and reading ints, strings, booleans, protocol
 * ids, class instances and the names listed under a prefix.
 */
package peersim.config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The simulation configuration: a static table of keys and values read from a file.
 *
 * <p>Each line holds a key (its first whitespace-separated token) and a value (the rest of the
 * line, trimmed). Text from {@code #} to the end of a line is a comment; blank lines are ignored.
 * A key given twice keeps its first position and takes the later value.
 */
public final class Configuration {

    /** The prefix of the protocol entries, {@code protocol.<name>}. */
    public static final String PAR_PROTOCOL = "protocol";

    /** Keys and values in file order. */
    private static final Map<String, String> entries = new LinkedHashMap<>();

    private Configuration() {
    }

    /**
     * Replaces the current configuration with the content of a file.
     *
     * @param fileName the configuration file
     * @throws IOException if the file cannot be read
     */
    public static void load(String fileName) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
        entries.clear();
        for (String line : lines) {
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            entries.put(parts[0], parts.length > 1 ? parts[1].trim() : "");
        }
    }

    /**
     * Tells whether a key is present.
     *
     * @param key the key
     * @return true if the key is present
     */
    public static boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * Returns the value of a key.
     *
     * @param key the key
     * @return the value, trimmed
     * @throws ConfigurationException if the key is missing
     */
    public static String getString(String key) {
        String value = entries.get(key);
        if (value == null) {
            throw new ConfigurationException("missing configuration key: " + key);
        }
        return value;
    }

    /**
     * Returns the value of a key as an int.
     *
     * @param key the key
     * @return the value
     * @throws ConfigurationException if the key is missing
     */
    public static int getInt(String key) {
        // Accepts only a plain integer and otherwise throws NumberFormatException; PeerSim's
        // Configuration also evaluates arithmetic expressions in values.
        return Integer.parseInt(getString(key));
    }

    /**
     * Returns the value of a key as a boolean.
     *
     * @param key the key
     * @return false if the key is missing, otherwise {@link Boolean#parseBoolean} of the value
     */
    public static boolean getBoolean(String key) {
        String value = entries.get(key);
        return value != null && Boolean.parseBoolean(value);
    }

    /**
     * Returns the protocol id named by the value of a key: the index of {@code protocol.<value>}
     * among the {@code protocol.<name>} entries, in file order.
     *
     * @param key the key whose value is a protocol name
     * @return the protocol id
     * @throws ConfigurationException if the key is missing or names no protocol
     */
    public static int getPid(String key) {
        String name = getString(key);
        int pid = getNames(PAR_PROTOCOL).indexOf(name);
        if (pid < 0) {
            throw new ConfigurationException("configuration key " + key + ": no protocol named '" + name + "'");
        }
        return pid;
    }

    /**
     * Builds an instance of the class named by the value of a key, with its
     * {@code (String prefix)} constructor (prefix = the key) if it has one, else with its no-arg
     * constructor. A runtime exception or error thrown by the constructor is rethrown as is.
     *
     * @param key the key whose value is a fully qualified class name
     * @return the new instance
     * @throws ConfigurationException if the key is missing or the class cannot be found
     */
    public static Object getInstance(String key) {
        String className = getString(key);
        try {
            Class<?> cls = Class.forName(className);
            try {
                // Falls back to a no-arg constructor and needs a fully qualified name; PeerSim's
                // Configuration requires the (String prefix) constructor and also resolves class
                // names that are not fully qualified.
                return cls.getConstructor(String.class).newInstance(key);
            } catch (NoSuchMethodException e) {
                return cls.getConstructor().newInstance();
            }
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("configuration key " + key + ": class not found: " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists the names {@code n} with a key {@code prefix.n} (no further dot), in file order.
     *
     * @param prefix the prefix, e.g. {@code "protocol"} or {@code "control.churn.init"}
     * @return the names
     */
    public static List<String> getNames(String prefix) {
        // Keeps file order, which fixes the protocol ids; PeerSim's getNames sorts the names
        // alphabetically unless an order.<prefix> key sets the order, so ids can differ from
        // PeerSim's.
        List<String> names = new ArrayList<>();
        String start = prefix + ".";
        for (String key : entries.keySet()) {
            if (key.startsWith(start) && key.length() > start.length()
                    && key.indexOf('.', start.length()) < 0) {
                names.add(key.substring(start.length()));
            }
        }
        return names;
    }
}
