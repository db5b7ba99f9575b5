package com.veltatia.android.enterprisefiles;

import android.support.annotation.NonNull;

import com.veltatia.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;

public class ConfigFileHandler {

    public static final String UTF8_BOM = "\uFEFF";
    public static Map<String, ConfigFileHandler> configFileList = new Hashtable<>();
    private static Logger logger = Logger.getLogger(ConfigFileHandler.class);
    Properties configs;
    PropertyResourceBundle resourceBundle;
    boolean readOnly = false;
    long lastModify = -1;
    String path;

    private ConfigFileHandler(String path, boolean readOnly) throws Exception {
        this.readOnly = readOnly;
        this.path = path;
        loadFile();
    }

    /**
     * Create a new instance of plain text file reader with the provided path and read only setting.
     * If a handler for the path already exists, that handler is returned.
     *
     * @param path     file's absolute name
     * @param readOnly read ONLY mode
     * @return ConfigFileHandler
     * @throws Exception when the file is not existed
     */
    public synchronized static ConfigFileHandler createConfigFileHandler(@NonNull final String path,
            boolean readOnly) throws Exception {
        ConfigFileHandler handler;
        String lowerCasePath = path.toLowerCase();

        if (configFileList.containsKey(lowerCasePath)) {
            handler = configFileList.get(lowerCasePath);
        } else {
            handler = new ConfigFileHandler(path, readOnly);
            configFileList.put(lowerCasePath, handler);
        }

        return handler;
    }

    /**
     * Create a new instance of plain text file reader with the provided path. This method will
     * create a config loader with read only mode to make sure there is no modification on the
     * config file.
     *
     * @param path file's absolute name
     * @return ConfigFileHandler
     * @throws Exception when the file is not existed
     */
    public synchronized static ConfigFileHandler createConfigFileReader(@NonNull final String path)
            throws Exception {
        ConfigFileHandler handler;
        String lowerCasePath = path.toLowerCase();

        if (configFileList.containsKey(lowerCasePath)) {
            handler = configFileList.get(lowerCasePath);
        } else {
            handler = new ConfigFileHandler(path, true);
            configFileList.put(lowerCasePath, handler);
        }

        return handler;
    }

    private boolean needModify() {
        return lastModify != new File(path).lastModified();
    }

    private synchronized void loadFile() throws IOException {
        if (!needModify()) {
            return;
        }

        configs = new Properties();
        File configFile = getPathFileCaseless(path);
        FileInputStream fileInput = new FileInputStream(configFile);
        try {
            InputStreamReader reader = new InputStreamReader(fileInput, "utf-8");

            BufferedReader br = new BufferedReader(reader);

            // Skip the 1st character if it is the byte order mark
            br.mark(4);
            if (('\ufeff') != br.read()) {
                br.reset();
            }

            configs.load(br);
            lastModify = configFile.lastModified();
            logger.debug("loaded config file and file last Modify is" + lastModify);
        } finally {
            fileInput.close();
        }
    }

    private static File getPathFileCaseless(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        File f = new File(path);
        File dir = f.getParentFile();
        if (dir.exists()) {
            String fileName = f.getName();
            File[] fileListing = dir.listFiles();
            for (File file : fileListing) {
                if (file.isFile() && file.getName().equalsIgnoreCase(fileName)) {
                    return file;
                }
            }
        }
        return null;
    }

    public synchronized Map<String, String> getAllConfigs()
            throws Exception {
        loadFile();
        return (Map<String, String>) configs.clone();
    }

    public synchronized Properties getProperties() throws Exception {
        loadFile();
        return (Properties) configs.clone();
    }

    public synchronized String getConfig(String key) throws Exception {

        loadFile();
        return configs.getProperty(key);
    }

    private void store() throws Exception {
        FileOutputStream fileOutput = new FileOutputStream(path);
        try {
            OutputStreamWriter writer = new OutputStreamWriter(fileOutput, "utf-8");
            configs.store(writer, null);
        } finally {
            fileOutput.close();
        }
    }

    private void checkReadOnlyPermission() {
        if (readOnly) {
            throw new RuntimeException("can't modify config file in read-only mode");
        }
    }

    public synchronized void replace(Properties newConfigs) throws Exception {
        configs = newConfigs;
        store();
    }

    public synchronized void updateConfigs(List<ConfigChange> updates) throws Exception {
        checkReadOnlyPermission();

        if (updates != null) {
            for (ConfigChange change : updates) {
                switch (change.action) {
                case ConfigChange.UPDATE_CONFIG:
                    configs.put(change.name, change.value);
                    break;
                case ConfigChange.DELETE_CONFIG:
                    configs.remove(change.name);
                    break;
                default:
                    break;
                }
            }
        }
        store();
    }
}
