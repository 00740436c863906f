/*
 * Hands out one lazily created client per database environment, each wrapping a REST data
 * management service whose base URL comes from that environment's properties file on the
 * classpath. getInstance is synchronized and keeps clients in a static map, so initialize runs at
 * most once per environment while the client stays cached. initialize also sets a system property
 * to the file name before loading it. Callers then reach every operation through
 * getDataManagementService.
 */
package de.lorsazo.aco.sv.data.service.configdb.fesa.client;

import de.lorsazo.aco.sv.data.service.configdb.fesa.FesaDataManagementService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides possibilities to work with data Management service.
 */
public class FesaDataManagementClient {
    private static Logger logger = LoggerFactory.getLogger(FesaDataManagementClient.class);

    /**
     * Set only by initialize, which getInstance always runs before handing the client out.
     */
    private FesaDataManagementService service;

    private static FesaDataManagementClient fesaDataManagementClient = null;
    /**
     * Cache keyed by environment; read and written only inside the synchronized getInstance.
     */
    private static Map<DbEnvironment, FesaDataManagementClient> fesaDataManagementClients = new HashMap<>();

    private FesaDataManagementClient() {
    }

    public FesaDataManagementService getDataManagementService() {
        return service;
    }

    /**
     * Database environments, each bound to a client properties file
     */
    public enum DbEnvironment {
        LOCALHOST_GSI("gsi-fesa-localhost-client.properties"),

        DEV_GSI("gsi-fesa-dev-client.properties"),

        INT_GSI("gsi-fesa-int-client.properties"),

        PRO_GSI("gsi-fesa-pro-client.properties");

        /**
         * Resource name resolved through the class loader on the classpath, not a file-system
         * path.
         */
        private String configFile;

        DbEnvironment(String fileName) {
            this.configFile = fileName;
        }

        public String getConfigFileName() {
            return configFile;
        }
    }

    /**
     * Provides a Fesa data management client for a DbEnvironment
     *
     * @param env
     *            DbEnvironment
     */
    public static synchronized FesaDataManagementClient getInstance(DbEnvironment env) {
        if (env == null) {
            throw new IllegalArgumentException("DbEnvironment can't be null");
        }

        FesaDataManagementClient client = fesaDataManagementClients.get(env);

        // If initialize throws, the client is never put in the map, so the next call for that
        // environment tries again.
        if (client == null) {
            client = new FesaDataManagementClient();
            client.initialize(env);
            fesaDataManagementClients.put(env, client);
        }
        return client;
    }

    /**
     * Creates the data management service with the server URL from the DbEnvironment properties file
     *
     * @param env
     *            DbEnvironment
     */
    private void initialize(DbEnvironment env) {
        logger.info("Connecting to environment '{}' using '{}' file", env.name(), env.configFile);
        // Overwritten for each newly initialized environment, so it names the file of the most
        // recent one.
        System.setProperty("fesa.client.contextPropertyLocation", env.configFile);

        Properties prop = new Properties();

        try (InputStream input = FesaDataManagementClient.class.getClassLoader()
              .getResourceAsStream(env.configFile)) {
            // load a properties file
            prop.load(input);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + env.configFile, e);
        }
        service = new FesaDataManagementServiceImpl();
        // A missing fesa.server.url key leaves the base URL null.
        service.setBaseUrl(prop.getProperty("fesa.server.url"));
    }

    public enum InsertionMode {
        NORMAL, WIPE
    }
}
