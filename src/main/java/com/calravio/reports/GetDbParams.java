package com.calravio.reports;

import com.calravio.util.PropertiesUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Reads configuration information from the CalraVio configuration file (like calravio.properties or xml).
 * <p>
 *     An example creation of this class in a JSP would be:
 * <br>
 *     {@code
 *     String propertiesFile = "/usr/local/calravio/calravio.properties";
 *     GetDbParams dbParams = new GetDbParams(propertiesFile, "store1");
 *     }
 * </p>
 * Methods are provided to access the database user name, password, driver, database url
 * type (mysql etc...)
 */

public class GetDbParams
{
    /**
     * Shares the logger name with the other report classes, so one level setting controls them
     * all.
     */
    private static Logger log = Logger.getLogger("com.calravio.reports");

    /**
     * These "not found" values reach callers only when init stops before the torque lookups. After
     * the lookups, a key missing from the file leaves the field null.
     */
    private String dbUser = "not found";

    private String dbPassword = "not found";

    private String dbDriver = "not found";

    private String dbUrl = "not found";
    
    /**
     * Same for dbType: "mysql" survives only when init stops early. Otherwise it holds the adapter
     * value, or null.
     */
    private String dbType = "mysql";

    /**
     * Only the value 1 is tested. It lets the caller's storeId choose the database; any other mode
     * reads DEFAULT_STORE_ID.
     */
    private int engineMode = 0;
    
    private boolean categoriesShared = false;
    
    private boolean customersShared = false;
    
    private boolean productsShared = false;

    /**
     * Used for the lookups whenever engine mode is not 1, whatever storeId was passed.
     */
    private final String DEFAULT_STORE_ID = "store1";

    
    /**
     * Initialise from the CalraVio configuration file (like calravio.properties)
     * 
     * @param propertiesFile
     * @param storeId
     */
    public GetDbParams(String propertiesFile, String storeId)
    {
        // Never throws. A failure in init is logged, and the object keeps whatever was set before
        // the failure, so callers must check the values themselves.
        try
        {
            init(propertiesFile, storeId);
        } catch (Exception e)
        {
            log.warning(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Initialise from the CalraVio configuration file (like calravio.properties)
     * 
     * @param propertiesFile
     */
    public GetDbParams(String propertiesFile)
    {

        try
        {
            // With no storeId, engine mode 1 falls back to torque.database.default, and other
            // modes still use DEFAULT_STORE_ID.
            init(propertiesFile, null);
        } catch (Exception e)
        {
            log.warning(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Initialise from the CalraVio configuration file (like calravio.properties)
     * 
     * @param propertiesFile
     * @param storeId
     * @throws Exception
     */
    private void init(String propertiesFile, String storeId) throws Exception
    {
        if (log.isLoggable(Level.FINE))
        {
            log.fine("GetDbParams().init() instantiated with " + propertiesFile);
        }
        
        if (log.isLoggable(Level.FINE))
        {
            log.fine("StoreId = " + storeId);
        }
        
        // Get the Properties file which may contain encrypted values
        Configuration conf = PropertiesUtils.getConfiguration(propertiesFile);

        // Make sure the configuration contains properties
        // If it doesn't throw an exception
        if (conf.isEmpty())
        {
            // Thrown before decryption and before any field is set, so every field keeps its
            // initial value.
            String txt = "GetDbParams().init() The configuration file: " + propertiesFile
            + " does not seem to contain any keys";
            log.warning(txt);

            throw new Exception(txt);            
        }

        // Decrypt the values in the configuration object
        conf = PropertiesUtils.decryptConfiguration(conf);
        
        // Engine Mode
        setEngineMode(conf.getInt("calravio.engineMode", 0));
        if (log.isLoggable(Level.FINE))
        {
            log.fine("EngineMode = " + getEngineMode());
        }
        
        // Shared Indicators
        setCustomersShared(conf.getBoolean("calravio.customersShared", false));
        if (log.isLoggable(Level.FINE))
        {
            log.fine("customersShared = " + isCustomersShared());
        }
        setCategoriesShared(conf.getBoolean("calravio.categoriesShared", false));
        if (log.isLoggable(Level.FINE))
        {
            log.fine("categoriesShared = " + isCategoriesShared());
        }
        setProductsShared(conf.getBoolean("calravio.productsShared", false));
        if (log.isLoggable(Level.FINE))
        {
            log.fine("productsShared = " + isProductsShared());
        }        

        // Get the sub-configuration that starts with "torque"
        Configuration torqueConfig = conf.subset("torque");

        // If there is no subset make sure we don't continue
        if ((torqueConfig == null) || (torqueConfig.isEmpty()))
        {
            // subset strips the "torque." prefix, so later keys are written without it. For
            // example, "torque.dsfactory.store1.connection.user" is read as
            // "dsfactory.store1.connection.user".
            String txt = "GetDbParams().init() The configuration file: " + propertiesFile
            + " does not seem to be valid - no torque.* items";
            log.warning(txt);
            throw new Exception(txt);            
        }

        // Worked case: mode 0 with storeId "store2" still reads store1's settings; mode 1 with
        // "store2" reads store2's.
        String storeVal = DEFAULT_STORE_ID;
        if (getEngineMode() == 1)
        {
            storeVal = storeId;
        }

        // storeVal can be null here only in engine mode 1 with no storeId.
        if (storeVal == null)
        {
            // Get default data source id
            String defaultDB = torqueConfig.getString("database.default");
            if (defaultDB == null){
                String txt = "GetDbParams().init() Cannot find the default database in the properties file. The entry: torque.database.default is missing.";
                log.warning(txt);
                throw new Exception(txt);
            }
            storeVal = defaultDB;            
        }

        // Get the connection properties for the specific store id such as store1 or store2 or ...
        String connPropertyPrefix = "dsfactory." + storeVal + ".connection.";
        // For storeVal "store2" the prefixes are "dsfactory.store2.connection." and
        // "database.store2.", giving keys such as "dsfactory.store2.connection.url" and
        // "database.store2.adapter".
        String adapPropertyPrefix = "database." + storeVal + ".";

        if (log.isLoggable(Level.FINE))
        {
            log.fine("GetDbParams().init() get values using prefix " + connPropertyPrefix);
        }

        // A missing key gives null here, which replaces the "not found" default. The authenticator
        // rejects null user, password, driver and url.
        dbUser = torqueConfig.getString(connPropertyPrefix + "user");
        dbPassword = torqueConfig.getString(connPropertyPrefix + "password");
        dbDriver = torqueConfig.getString(connPropertyPrefix + "driver");
        dbUrl = torqueConfig.getString(connPropertyPrefix + "url");
        dbType = torqueConfig.getString(adapPropertyPrefix + "adapter");


        if (log.isLoggable(Level.FINE))
        {
            // The password is masked; the other values appear as read.
            log.fine("\n\tGetDbParams().init() Found user       = " + dbUser
                    + "\n\tGetDbParams().init() Found password   = {****}"
                    + "\n\tGetDbParams().init() Found driver     = " + dbDriver
                    + "\n\tGetDbParams().init() Found url        = " + dbUrl
                    + "\n\tGetDbParams().init() Found db type    = " + dbType
                    + "\n\tGetDbParams().init() Found engineMode = " + getEngineMode()
                    + "\n\tGetDbParams().init() Found catShared  = " + isCategoriesShared()
                    + "\n\tGetDbParams().init() Found custShared = " + isCustomersShared()
                    + "\n\tGetDbParams().init() Found prodShared = " + isProductsShared()
            );
        }
    }

    public String getDbUser()
    {
        if (log.isLoggable(Level.FINE))
        {
            log.fine("GetDbParams().getDbUser() returning " + dbUser);
        }

        return dbUser;
    }

    public String getDbPassword()
    {
        if (log.isLoggable(Level.FINE))
        {
            // The password value is never logged, only a placeholder.
            log.fine("GetDbParams().getDbPassword() returning {password not shown}");
        }

        return dbPassword;
    }

    public String getDbDriver()
    {
        if (log.isLoggable(Level.FINE))
        {
            log.fine("GetDbParams().getDbDriver() returning " + dbDriver);
        }

        return dbDriver;
    }

    public String getDbUrl()
    {
        if (log.isLoggable(Level.FINE))
        {
            log.fine("GetDbParams().getDbUrl() returning " + dbUrl);
        }

        return dbUrl;
    }

    /**
     * @return Returns the database Type
     */
    public String getDbType()
    {
        return dbType;
    }
    
    /**
     * @return the engineMode
     */
    public int getEngineMode()
    {
        return engineMode;
    }

    /**
     * @param engineMode the engineMode to set
     */
    public void setEngineMode(int engineMode)
    {
        this.engineMode = engineMode;
    }

    /**
     * @return true if customers are shared between stores. False otherwise
     */
    public boolean isCustomersShared()
    {
        return customersShared;
    }

    /**
     * @param customersShared
     */
    public void setCustomersShared(boolean customersShared)
    {
        this.customersShared = customersShared;
    }

    /**
     * @return true if products are shared between stores. False otherwise
     */
    public boolean isProductsShared()
    {
        return productsShared;
    }

    /**
     * @param productsShared
     */
    public void setProductsShared(boolean productsShared)
    {
        this.productsShared = productsShared;
    }

    /**
     * @return true if categories are shared between stores. False otherwise
     */
    public boolean isCategoriesShared()
    {
        return categoriesShared;
    }

    /**
     * @param categoriesShared
     */
    public void setCategoriesShared(boolean categoriesShared)
    {
        this.categoriesShared = categoriesShared;
    }

    /**
     * @param dbUser
     *            the dbUser to set
     */
    public void setDbUser(String dbUser)
    {
        this.dbUser = dbUser;
    }

    /**
     * @param dbPassword
     *            the dbPassword to set
     */
    public void setDbPassword(String dbPassword)
    {
        this.dbPassword = dbPassword;
    }

    /**
     * @param dbDriver
     *            the dbDriver to set
     */
    public void setDbDriver(String dbDriver)
    {
        this.dbDriver = dbDriver;
    }

    /**
     * @param dbUrl
     *            the dbUrl to set
     */
    public void setDbUrl(String dbUrl)
    {
        this.dbUrl = dbUrl;
    }

    /**
     * @param dbType the dbType to set
     */
    public void setDbType(String dbType)
    {
        this.dbType = dbType;
    }

}
