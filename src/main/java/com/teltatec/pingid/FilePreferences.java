package com.teltatec.pingid;

import com.teltatec.pingid.pctoken.PreferenceRole;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import org.alveria.util.general.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preferences kept in a properties file, one file per role, used on Windows instead of the
 * registry. The USER file lives in the folder named by the system property {@value #USER_DIR_PROPERTY},
 * else in %APPDATA%\pc-token, else in ~/.pc-token; the SYSTEM file in the folder named by
 * {@value #SYSTEM_DIR_PROPERTY}, else in %ProgramFiles%\pc-token (the folder the admin tools check
 * they can write), else in ~/.pc-token/system.
 * <p>
 * A node's data is filed under its absolute path with every '/' turned into '.', so the dotted
 * node the app opens in file mode ("com.teltatec.pingid.pctoken") and the nested package nodes
 * (/com/teltatec/pingid/pctoken) an admin tool opens after installing {@link FilePreferencesFactory}
 * reach the same entries. Children are listed by the same rule. Every new root reads the file
 * again, unless it holds changes not yet flushed, so values written by another process are seen.
 */
public class FilePreferences extends AbstractPreferences {

    private static final Logger logger = LoggerFactory.getLogger(FilePreferences.class);

    public static final String USER_DIR_PROPERTY = "pctoken.prefs.user.dir";
    public static final String SYSTEM_DIR_PROPERTY = "pctoken.prefs.system.dir";
    private static final String FOLDER_NAME = "pc-token";

    private static final Map<File, Store> stores = new HashMap<>();

    private final PreferenceRole role;
    private final Store store;
    private final String nodeKey;

    public FilePreferences(AbstractPreferences parent, String name, PreferenceRole role) {
        super(parent, name);
        this.role = role;
        if (parent == null) {
            store = storeFor(role);
            store.reload();
        } else {
            store = ((FilePreferences) parent).store;
        }
        nodeKey = absolutePath().substring(1).replace('/', '.');
    }

    /**
     * The file of the role, resolved again on every call so that a changed setting takes effect.
     */
    public static File getFile(PreferenceRole role) {
        boolean user = role == PreferenceRole.USER;
        String dir = System.getProperty(user ? USER_DIR_PROPERTY : SYSTEM_DIR_PROPERTY);
        if (StringUtils.isEmpty(dir)) {
            String base = System.getenv(user ? "APPDATA" : "ProgramFiles");
            if (!StringUtils.isEmpty(base)) {
                dir = new File(base, FOLDER_NAME).getPath();
            } else {
                File home = new File(System.getProperty("user.home"), "." + FOLDER_NAME);
                dir = user ? home.getPath() : new File(home, "system").getPath();
            }
        }
        return new File(dir, user ? "user-prefs.properties" : "system-prefs.properties");
    }

    private static Store storeFor(PreferenceRole role) {
        File file = getFile(role).getAbsoluteFile();
        synchronized (stores) {
            return stores.computeIfAbsent(file, Store::new);
        }
    }

    @Override
    public boolean isUserNode() {
        // The default asks Preferences.userRoot(), which would start the platform factory.
        return role == PreferenceRole.USER;
    }

    @Override
    protected void putSpi(String key, String value) {
        store.put(nodeKey, key, value);
    }

    @Override
    protected String getSpi(String key) {
        return store.get(nodeKey, key);
    }

    @Override
    protected void removeSpi(String key) {
        store.remove(nodeKey, key);
    }

    @Override
    protected void removeNodeSpi() {
        store.removeNode(nodeKey);
    }

    @Override
    protected String[] keysSpi() {
        return store.keys(nodeKey);
    }

    @Override
    protected String[] childrenNamesSpi() {
        return store.childrenNames(nodeKey);
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
        return new FilePreferences(this, name, role);
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
        store.save();
        store.reload();
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
        store.save();
    }

    /**
     * The entries of one file, by node key. Changes stay in memory until a flush writes them.
     */
    private static final class Store {

        private final File file;
        private final Map<String, Map<String, String>> nodes = new TreeMap<>();
        private boolean dirty = false;

        Store(File file) {
            this.file = file;
        }

        synchronized void reload() {
            if (dirty) {
                return;
            }
            nodes.clear();
            if (!file.isFile()) {
                return;
            }
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                logger.error("Reading preferences from " + file + " FAILED", e);
                return;
            }
            for (String name : properties.stringPropertyNames()) {
                // A node key never holds '/', so the first one ends it.
                int slash = name.indexOf('/');
                if (slash >= 0) {
                    nodes.computeIfAbsent(name.substring(0, slash), k -> new TreeMap<>())
                            .put(name.substring(slash + 1), properties.getProperty(name));
                }
            }
        }

        synchronized void save() throws BackingStoreException {
            if (!dirty) {
                return;
            }
            Properties properties = new Properties();
            nodes.forEach((node, entries) -> entries.forEach((key, value) -> properties.setProperty(node + "/" + key, value)));
            try {
                File dir = file.getParentFile();
                Files.createDirectories(dir.toPath());
                File temp = File.createTempFile("prefs", ".tmp", dir);
                try (Writer writer = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
                    properties.store(writer, null);
                }
                // Readers in other processes see either the old or the new file, never a part.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                dirty = false;
            } catch (IOException e) {
                throw new BackingStoreException(e);
            }
        }

        synchronized void put(String node, String key, String value) {
            nodes.computeIfAbsent(node, k -> new TreeMap<>()).put(key, value);
            dirty = true;
        }

        synchronized String get(String node, String key) {
            Map<String, String> entries = nodes.get(node);
            return entries == null ? null : entries.get(key);
        }

        synchronized void remove(String node, String key) {
            Map<String, String> entries = nodes.get(node);
            if (entries != null && entries.remove(key) != null) {
                if (entries.isEmpty()) {
                    nodes.remove(node);
                }
                dirty = true;
            }
        }

        synchronized void removeNode(String node) {
            if (nodes.remove(node) != null) {
                dirty = true;
            }
        }

        synchronized String[] keys(String node) {
            Map<String, String> entries = nodes.get(node);
            return entries == null ? new String[0] : entries.keySet().toArray(new String[0]);
        }

        synchronized String[] childrenNames(String node) {
            String prefix = node.isEmpty() ? "" : node + ".";
            Set<String> names = new LinkedHashSet<>();
            for (String key : nodes.keySet()) {
                if (key.length() > prefix.length() && key.startsWith(prefix)) {
                    String rest = key.substring(prefix.length());
                    int dot = rest.indexOf('.');
                    names.add(dot < 0 ? rest : rest.substring(0, dot));
                }
            }
            return names.toArray(new String[0]);
        }
    }
}
