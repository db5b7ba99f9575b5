package com.veltatia.android.customproperties;

import android.content.Context;
import android.content.Intent;

import com.talneria.logcat.helper.ServiceHelper;
import com.veltatia.android.FlavorHelper;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.enterprisefiles.ConfigChange;
import com.veltatia.android.enterprisefiles.ConfigFileHandler;
import com.veltatia.android.service.LogcatService;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomPropertiesHandler {
    private static Logger logger = Logger.getLogger(CustomPropertiesHandler.class);

    public static final CustomPropertiesHandler getInstance() {
        return SingletonHandler.INSTANCE;
    }


    private static class SingletonHandler {
        private static final CustomPropertiesHandler INSTANCE = new CustomPropertiesHandler();
    }


    private String getPersistencePath() {
        return FlavorHelper.PERSISTENCE_PATH;
    }

    public void saveCustomProperties(List<Property> customProperties) throws Exception {
        if (customProperties == null || customProperties.size() <= 0) {
            logger.info("No custom property changes from the server");
            return;
        }
        String persistencePath = getPersistencePath();
        if (persistencePath != null) {
            boolean needToRestartLogcatService = false;
            File propertiesFile = initPropertyFile(persistencePath);
            List<ConfigChange> configChangesList = new ArrayList<ConfigChange>();
            for (Property customProperty : customProperties) {
                String key = customProperty.getName();
                String value = customProperty.getValue() == null ? "" : customProperty.getValue();
                if (key == null || key.length() <= 0) {
                    continue;
                }
                if (value.length() > 0 && value.equals(CustomPropertiesConstant.DELETE_FLAG)) {
                    logger
                            .info(String
                                    .format("Delete this custom property [%s=%s] from PRF file.",
                                            key, value));
                    configChangesList.add(ConfigChange.buildRemoveChange(key));
                } else {
                    logger
                            .info(String
                                    .format("Update this custom property [%s=%s] to PRF file.",
                                            key, value));
                    configChangesList.add(ConfigChange.buildUpdateChange(key, value));
                }
                if (checkLogcatProperty(key, value)) {
                    needToRestartLogcatService = true;
                }
            }
            ConfigFileHandler.createConfigFileHandler(propertiesFile.getPath(), false)
                    .updateConfigs(configChangesList);
            if (needToRestartLogcatService) {
                Context context = APIFactory.getApplicationContext();
                if (context != null) {
                    logger.info("Starting LogcatService...");
                    context.startService(new Intent(context, LogcatService.class));
                }
            }
        } else {
            logger
                    .warn("The device has no the external sd card,so it doesn't support the custom property feature.");
        }
    }

    private boolean checkLogcatProperty(String key, String value) {
        if (key.equalsIgnoreCase("Logcat.Enabled") &&
                (value.equalsIgnoreCase("true") || value
                        .equals(CustomPropertiesConstant.DELETE_FLAG))) {
            Context context = APIFactory.getApplicationContext();
            if (context != null
                    && !ServiceHelper
                    .checkIfServiceIsRunning(context, LogcatService.class)) {
                return true;
            }
        }
        return false;
    }

    public Map<String, String> getCustomProperties() throws Exception {
        Map<String, String> maps = null;
        String persistencePath = getPersistencePath();
        if (persistencePath != null) {
            ensurePersistencePath(persistencePath);
            ConfigFileHandler reader = ConfigFileHandler
                    .createConfigFileHandler(
                            persistencePath + CustomPropertiesConstant.CUSTOM_PROPERTIES_FILE_NAME,
                            false);
            maps = reader.getAllConfigs();
        } else {
            logger
                    .warn("The device has no the external sd card, so it doesn't support the custom property feature.");
        }

        return maps;

    }

    public String getCustomProperty(String propertyName) {
        String propertyValue = null;
        String persistencePath = getPersistencePath();
        if (persistencePath != null) {
            ensurePersistencePath(persistencePath);
            try {
                ConfigFileHandler reader = ConfigFileHandler
                        .createConfigFileHandler(
                                persistencePath + CustomPropertiesConstant.CUSTOM_PROPERTIES_FILE_NAME,
                                false);

                propertyValue = reader.getConfig(propertyName);
            } catch (Exception e) {
                // Errors reading property value. Returns the default value
            }
        }
        return propertyValue;
    }


    private File initPropertyFile(String persistencePath) throws IOException {
        ensurePersistencePath(persistencePath);
        File persistenceDir = new File(persistencePath);
        File propertiesFile = new File(persistenceDir,
                CustomPropertiesConstant.CUSTOM_PROPERTIES_FILE_NAME);
        if (propertiesFile == null || !propertiesFile.exists() || !propertiesFile.isFile()) {
            logger
                    .warn(String.format("The file [%s] does not exist,so create it.",
                            propertiesFile.getPath()));
            propertiesFile.createNewFile();

            // Set the file permission so other aps can use
            // We choose not to enforce ownership
            propertiesFile.setReadable(true, false);
            propertiesFile.setWritable(true, false);
        }
        return propertiesFile;
    }

    private void ensurePersistencePath(String persistencePath) {
        File persistenceFolder = new File(persistencePath);
        if (persistenceFolder == null || !persistenceFolder.exists()
                || !persistenceFolder.isDirectory()) {
            logger
                    .warn(String.format("The directory [%s] does not exist, creating it...",
                            persistenceFolder.getPath()));
            persistenceFolder.mkdirs();

            // Set the file permission so other aps can use
            // We choose not to enforce ownership
            persistenceFolder.setReadable(true, false);
            persistenceFolder.setWritable(true, false);
        }
    }


}
