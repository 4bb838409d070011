package com.calravio.reports;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to filter out web access to BIRT reports unless
 * the user is logged in and has permission to run the reports
 */
public class CalraVioBirtAuthenticator
{

    /**
     * Same logger name as GetDbParams and CurrencyMgr.
     */
    private static Logger log = Logger.getLogger("com.calravio.reports");

    /**
     * Taken from the "propertiesFile" init parameter and passed to GetDbParams the first time each
     * store is seen.
     */
    private String propertiesFile = null;

    // Validated sessions expire from the cache after 180 seconds
    private static final int SESSION_EXPIRY_SECS = 180;

    // Maximum number of validated sessions registered in validated sessions cache
    private static final int VALIDATED_HASH_WATERMARK = 50;

    // Default error pages
    private static final String errorPage_DEFAULT = "unathorised.html";
    private static final String sessionExpiryPage_DEFAULT = "sessionExpired.html";

    private String errorPage = null;

    private String sessionExpiryPage = null;

    // Database parameters per store id
    private static Map<String, GetDbParams> dbParamsHash = new ConcurrentHashMap<String, GetDbParams>();

    // Cache of already validated sessions, identified by a concatenated key containing their sesskey, storeId and customerId
    // Once added to this cache, a successful authentication will not look any further than checking to see
    // if the combination of values is present and that will suffice for authentication to succeed
    // When the maximum number of entries is exceeded the cache is cleared and starts populating again. 
    // The validation time is stored as a value and the timestamp of the timeout is checked.
    private static Map<String, Integer> validSessionsHash = new ConcurrentHashMap<String, Integer>();
    
    /**
     * Only do authentication if this value is true. It is read from the 'securityEnabled' init parameter;
     * the values 'true' and 'yes' (ignoring case), or no value, enable security.
     */
    private boolean securityEnabled = true;

    // String for locking mechanisms
    private static String mutex = "CalraVioAuthenticatorMutex";

    /**
     * Reads the init parameters of the authenticator.
     * 
     * @param config
     * @throws ServletException
     */
    public void init(ServletConfig config) throws ServletException
    {

        // With a null config, security stays enabled and both pages fall back to their defaults.
        if (config != null)
        {
            // Determine whether we are going to use security
            String secEnabled = config.getInitParameter("securityEnabled");

            // Bypass authentication
            if (secEnabled != null && !(secEnabled.equalsIgnoreCase("true") || secEnabled.equalsIgnoreCase("yes")))
            {
                // Any value other than "true" or "yes" (ignoring case) turns off every check, so
                // authenticate accepts all requests.
                securityEnabled = false;

                if (log.isLoggable(Level.FINE))
                {
                    log.info("Security is disabled");
                }
            } 
            // Apply authentication
            else
            {
                securityEnabled = true;
                
                if (log.isLoggable(Level.FINE))
                {
                    log.info("Security is enabled");
                }
            }
        }

        if (config != null)
        {
            propertiesFile = config.getInitParameter("propertiesFile");
            errorPage = config.getInitParameter("errorPage");
            sessionExpiryPage = config.getInitParameter("sessionExpiryPage");
        }

        if (log.isLoggable(Level.INFO))
        {
            log.info("Servlet Context:" + "\n\tpropertiesFile    = " + propertiesFile + "\n\terrorPage         = " + errorPage
                    + "\n\tsessionExpiryPage = " + sessionExpiryPage);
        }

        // Defaults are applied after the log line, so the log shows null for any page that was not
        // configured.
        if (errorPage == null)
        {
            errorPage = errorPage_DEFAULT;
        }

        if (sessionExpiryPage == null)
        {
            sessionExpiryPage = sessionExpiryPage_DEFAULT;
        }
    }

    /**
     * This method is executed on each request to access a BIRT web report. If security is enabled the session
     * is checked in the db along with the granted roles
     * 
     * @param request
     * @param response
     * @param referrer
     * @return true if authenticated; false otherwise
     * @throws IOException
     */
    protected boolean authenticate(HttpServletRequest request, HttpServletResponse response, String referrer) throws IOException
    {
        String validSessionHashKey = null;
        
        // With security off, no parameters are read and nothing is added to the cache.
        if(!securityEnabled)
        {
            return true;
        }
        
        String storeId = null;
        String sessionId = null;
        String customerIdStr = null;

        // Request parameters are used whenever a request is present; the referrer URL is parsed
        // only when the request is null.
        if (request != null)
        {
            storeId = request.getParameter("storeId");
            sessionId = request.getParameter("sessionId");
            customerIdStr = request.getParameter("cId");
        }
        // If the request is null, get the params from the referrer URL
        else
        {
            if (referrer == null)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("Authentication failed - illegal parameters");
                }
                response.sendRedirect(errorPage);

                return false;
            }
            // Make a map and get the values from URL sent from CalraVio to BIRT
            Map<String, List<String>> urlParams = getParameters(new URL(referrer));
            // Only the first value of a repeated name is used. A name written as "storeId=" with
            // nothing after '=' yields null, which fails the checks below.
            List<String> storeIds = urlParams.get("storeId");
            List<String> sessionIds = urlParams.get("sessionId");
            List<String> cIds = urlParams.get("cId");

            if (storeIds != null)
            {
                storeId = storeIds.get(0);
            }
            if (sessionIds != null)
            {
                sessionId = sessionIds.get(0);
            }
            if (cIds != null)
            {
                customerIdStr = cIds.get(0);
            }
        }

        try
        {
            // store ID not found
            if (storeId == null)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("No storeId specified");
                }

                response.sendRedirect(errorPage);
                return false;
            }

            // session ID not found
            if (sessionId == null)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("No sessionId specified - session is null");
                }

                response.sendRedirect(errorPage);
                return false;
            }

            // The literal "not_set" is treated the same as a missing session id.
            if ("not_set".equals(sessionId))
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("No sessionId specified - session is not_set");
                }

                response.sendRedirect(errorPage);
                return false;
            }
            
            int customerId = -1;

            // No customerId specified
            if (customerIdStr == null)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("No customerId specified");
                }

                response.sendRedirect(errorPage);
                return false;
            }
            
            try
            {
                // Accepts an optional sign. Non-numeric text and values outside the int range both
                // end up in the catch.
                customerId = Integer.valueOf(customerIdStr);
            } catch (NumberFormatException nfe) 
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("Unrecognised customerId specified: " + customerIdStr);
                }

                response.sendRedirect(errorPage);
                return false;
            }

            // Get the DB parameters from the properties file
            GetDbParams dbParams = getDbParams(propertiesFile, storeId);

            if (log.isLoggable(Level.FINE))
            {
                log.fine("URL Parameters:" + "\n\tstoreId = " + storeId + "\n\tsessionId = " + sessionId + "\n\tcustomerId = " + customerId);
            }
            
            // Check if session has already been validated and if it isn't expired, return true.
            // create a composite ID to uniquely identify by store, session and customer
            validSessionHashKey = storeId + "-" + sessionId + "-" + customerId;            
            // For storeId "store1", sessionId "abc" and cId "5" the key is "store1-abc-5". A hit
            // skips the database entirely, including the role check, until the cached entry ages
            // out.
            if (isValidatedSession(validSessionHashKey))
            {                
                return true;
            }
            
            // This is not an already validated session, so must check the db

            // Get the rest of the parameters from the GetDBParams object
            String user = dbParams.getDbUser();
            String pwd = dbParams.getDbPassword();
            String driver = dbParams.getDbDriver();
            String url = dbParams.getDbUrl();
            int engineMode = dbParams.getEngineMode();
            boolean custShared = dbParams.isCustomersShared();
            boolean prodShared = dbParams.isProductsShared();

            // These fields are null when the torque keys for this store are missing from the file.
            if (user == null)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("No database user found");
                }

                response.sendRedirect(errorPage);
                return false;
            }

            if (url == null)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("No database URL found");
                }

                response.sendRedirect(errorPage);
                return false;
            }

            if (driver == null)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("No database driver found");
                }

                response.sendRedirect(errorPage);
                return false;
            }

            if (pwd == null)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("No database password found");
                }

                response.sendRedirect(errorPage);
                return false;
            }

            if (log.isLoggable(Level.FINE))
            {
                log.fine("Connection Parameters: \n\tUser            = " + user
                        + "\n\tPassword        = ********" + "\n\tDriver          = " + driver
                        + "\n\tUrl             = " + url
                        + "\n\tEngine Mode     = " + engineMode 
                        + "\n\tCust Shared     = " + custShared
                        + "\n\tProducts Shared = " + prodShared                        
                    );
            }

            Connection con;

            try
            {
                // Loads the driver class so DriverManager can find it. con is set to null so the
                // finally block can tell whether a connection was opened.
                Class.forName(driver);
                con = null;

            } catch (ClassNotFoundException e)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("ClassNotFoundException: " + e.getMessage());
                }
                response.sendRedirect(errorPage);
                return false;
            }

            // Make the connection. Make sure that all streams are closed.
            try
            {
                con = DriverManager.getConnection(url, user, pwd);

                // Select from the session table and check the expiry
                String sql = "SELECT expiry FROM sessions WHERE sesskey = ? AND (store_id = ? OR store_id IS NULL) AND customer_id = ?";
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(sql);
                }

                // "store_id IS NULL" also matches sessions that are not tied to a store. Only the
                // first row's expiry is read.
                PreparedStatement pstmt = con.prepareStatement(sql);
                pstmt.setString(1, sessionId);
                pstmt.setString(2, storeId);
                pstmt.setInt(3, customerId);
                ResultSet r = pstmt.executeQuery();

                // 0 stands for "no matching row". expiry is compared in whole seconds since the
                // epoch, and a session whose expiry equals the current second still passes.
                int expiry = 0;
                if (r.next())
                {
                    expiry = r.getInt("expiry");                    
                }

                // hasExpired(0) is true for any current time, so the expiry == 0 test only picks
                // the log message. Both cases redirect to sessionExpiryPage.
                if (this.hasExpired(expiry) || expiry == 0)
                {
                    if (log.isLoggable(Level.WARNING))
                    {
                        if (expiry == 0)
                        {
                            log.warning("Session '" + sessionId + "' does not exist for cust '" + customerId + "' on store '" + storeId + "'");                            
                        } else
                        {
                            log.warning("Session '" + sessionId + "' has Expired for cust '" + customerId + "' on store '" + storeId + "'");
                        }
                        
                    }
                    response.sendRedirect(sessionExpiryPage);
                    return false;
                }

                // With shared customers, the role lookup ignores the store and the statement has
                // one parameter. Otherwise it has two, and the binding below must follow the same
                // condition.
                if (custShared)
                {
                    sql = "SELECT custom1 FROM kk_role_to_panel WHERE role_id IN "
                        + " (SELECT role_id FROM kk_customers_to_role WHERE customers_id = ?  ) AND panel_id IN (SELECT panel_id FROM kk_panel WHERE code = 'kk_panel_reports') ORDER BY custom1 ASC";
                } else
                {
                    sql = "SELECT custom1 FROM kk_role_to_panel WHERE role_id IN "
                        + " (SELECT role_id FROM kk_customers_to_role WHERE customers_id = ? "
                        + " AND (store_id = ? " 
                        + " OR store_id IS NULL))" 
                        + " AND panel_id IN (SELECT panel_id FROM kk_panel WHERE code = 'kk_panel_reports') ORDER BY custom1 ASC";
                }

                if (log.isLoggable(Level.FINE))
                {
                    log.fine(sql);
                }
                pstmt = con.prepareStatement(sql);
                pstmt.setInt(1, customerId);
                if (!custShared)
                {
                    pstmt.setString(2, storeId);
                }
                r = pstmt.executeQuery();

                // -1 means no row was found, and that denies access. Rows are sorted by custom1
                // ascending, so access depends on the smallest value over the customer's roles for
                // the reports panel: values 0 and 1 allow, 1 alone denies.
                int cannotRunReport = -1;

                if (r.next())
                {
                    cannotRunReport = r.getInt("custom1");                    
                }
                if (cannotRunReport != 0)
                {
                    if (log.isLoggable(Level.WARNING))
                    {
                        log.warning("Role not authorised to run reports");
                    }
                    response.sendRedirect(errorPage);
                    return false;
                }

                // Close the connection.
                con.close();
            } catch (SQLException e)
            {
                // Walks the chain of SQLExceptions so that every linked error is logged.
                SQLException ex = e;
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("==> SQLException for user " + user);
                }
                for (; ex != null; ex = ex.getNextException())
                {
                    if (log.isLoggable(Level.WARNING))
                    {
                        log.warning("Message:   " + ex.getMessage());
                        log.warning("SQLState:  " + ex.getSQLState());
                        log.warning("ErrorCode: " + ex.getErrorCode());
                    }
                }

                response.sendRedirect(errorPage);
                return false;
            } finally
            {
                // Runs on every exit from the try, including the early returns, so the connection
                // is closed once a getConnection call has succeeded.
                if (con != null)
                {
                    con.close();
                }
            }
        } catch (Exception e)
        {
            // Any other failure returns false without sending a redirect.
            e.printStackTrace();
            return false;
        }

        // Fall through and return true
        // The session has been validated at this point, so add it to a cache of validated sessions 
        // and don't need to authenticate again for just this session        
        addValidatedSession(validSessionHashKey);        
        return true;
    }

    /**
     * @param sessionKey to lookup in validatedSessions HashMap
     * @return true if a match for the sessionKey is found and is not expired. False if deemed invalid
     */
    private boolean isValidatedSession(String sessionKey)
    {
        // Does this sessionKey exist in the validatedSessions HashMap?
        Integer timestamp = validSessionsHash.get(sessionKey);
        // The key was never cached, or it was dropped by expiry or by a full clear.
        if (timestamp == null)
        {
            return false;
        }
        
        // Check if this sessions timeout has expired 
        int timeValidatedSecs = timestamp;
        int currentTime = getTimeInSecs();
        // Worked case: validated at 1000, the entry is still valid at 1180 and is removed at 1181,
        // because 1000 < 1181 - 180.
        if (timeValidatedSecs < (currentTime - SESSION_EXPIRY_SECS))
        {
            if (log.isLoggable(Level.FINE))
            {
                log.fine("validated session has expired : " + sessionKey);
            }
            
            // remove this entry as has expired
            validSessionsHash.remove(sessionKey);
            return false;

        } else
        {
            if (log.isLoggable(Level.FINE))
            {
                log.fine(sessionKey + " already validated");
            }

            // the timestamp is not refreshed, so the entry expires a fixed time after validation
            return true;
        }
    }
    
    /**
     * Adds a validated session key to the validatedSessions HashMap with the current time as its timestamp
     * 
     * @param session
     */
    private void addValidatedSession(String session)
    {
        // Empty cache if reached the maximum mumber of sessions allowed
        if (validSessionsHash.size() > VALIDATED_HASH_WATERMARK)
        {
            // The test is size > 50, so the map holds up to 51 entries, and the next add clears it
            // first. After a clear, every session goes back to the database check.
            synchronized (mutex)
            {
                validSessionsHash.clear();
            }
            if (log.isLoggable(Level.FINE))
            {
                log.fine("validated sessions hash cleared");
            }
        }
        
        // Add the new value of current time in secs
        validSessionsHash.put(session, getTimeInSecs());
    }

    /**
     * Checks if the current time is greater than the expiry time. If it is, the time has expired and we return true. False otherwise.
     * 
     * @param expiry
     * @return true if the session has expired.
     */
    private boolean hasExpired(int expiry)
    {
        // Same unit as the sessions.expiry column: whole seconds since the epoch.
        int currentTime = getTimeInSecs();

        if (currentTime > expiry)
        {
            // Expired
            return true;
        }

        // Not yet expired
        return false;
    }

    /**
     * Get the current time in seconds to compare with "expiry" from the sessions table
     * 
     * @return the current time in seconds
     */
    private int getTimeInSecs()
    {
        // Milliseconds are truncated, not rounded, before the cast to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Get from the hash table or create new params if they don't yet exist
     * 
     * @param propsFile
     * @param storeId
     * @return a GetDbParams object for this storeId
     */
    protected GetDbParams getDbParams(String propsFile, String storeId)
    {
        // One GetDbParams per storeId, kept for the life of the class. propsFile is used only when
        // a store is first seen. A store whose settings failed to load keeps that same object on
        // later requests.
        GetDbParams dbParams = dbParamsHash.get(storeId);
        
        // Create a new db params
        if (dbParams == null)
        {
            synchronized (mutex)
            {
                dbParams = dbParamsHash.get(storeId);
                if (dbParams == null)
                {
                    dbParams = new GetDbParams(propsFile, storeId);
                    dbParamsHash.put(storeId, dbParams);
                }
            }            
        }
        
        return dbParams;
    }

    /**
     * Returns a Map of the parameters of this URL
     * 
     * @param url
     * @return a Map of params
     * @throws UnsupportedEncodingException
     */
    private Map<String, List<String>> getParameters(URL url) throws UnsupportedEncodingException
    {
        // Keys keep the order in which they first appear.
        final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        // Splits only on '&'. A pair with no '=' at position 1 or later keeps its whole text,
        // undecoded, as the key. For example, "storeId=s1&cId=5&cId=6" gives storeId=[s1] and
        // cId=[5, 6].
        final String[] pairs = url.getQuery() == null ? new String[0] : url.getQuery().split("&");
        for (final String pair : pairs)
        {
            final int idx = pair.indexOf("=");
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key))
            {
                query_pairs.put(key, new LinkedList<String>());
            }
            // A pair with nothing after '=' stores null, not an empty string.
            final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            query_pairs.get(key).add(value);
        }

        return query_pairs;
    }
}
