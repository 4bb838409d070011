/*
 * Extends the BIRT engine servlet so that requests are checked by a shared
 * CalraVioBirtAuthenticator, using the request's Referer header. init reads an optional errorPage
 * init parameter, or falls back to a default, and every failed or errored check redirects there.
 * The authenticator is created lazily, once per class, by double-checked locking on a static lock
 * object, so all instances of this servlet share one authenticator. That authenticator is separate
 * from the one the viewer servlet builds.
 */
package com.calravio.reports;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.servlet.BirtEngineServlet;

public class CalraVioEngineServlet extends BirtEngineServlet
{

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger("com.calravio.reports");

    private static final String errorPage_DEFAULT = "unathorised.html";
    private String errorPage = null;

    /**
     * Volatile so a thread passing the unlocked null check sees a fully initialised authenticator.
     */
    private static volatile CalraVioBirtAuthenticator kkBirtAuthenticator = null;
    private static String mutex = "CalraVioEngineServletMutex";

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        if (config != null)
        {
            errorPage = config.getInitParameter("errorPage");
        }

        if (log.isLoggable(Level.INFO))
        {
            log.info("errorPage = " + errorPage);
        }

        // The default is applied after logging, so the log shows null when the parameter is
        // absent.
        if (errorPage == null)
        {
            errorPage = errorPage_DEFAULT;
        }
    }

    /**
     * Method used to authenticate the user
     */
    protected boolean __authenticate(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String referrer = request.getHeader("referer");

            // With no Referer header the check ends here: the client is redirected to the error
            // page and the authenticator is never consulted.
            if (referrer == null)
            {
                log.info("Null referrer - not authenticated");
                response.sendRedirect(errorPage);
                return false;
            }

            log.info("referrer = " + referrer);

            try
            {
                // The request is passed as null, so the authenticator receives only the response
                // and the referrer string.
                return getKkBirtAuthenticator(getServletConfig()).authenticate(null, response, referrer);
            } catch (IOException | ServletException e)
            {
                if (log.isLoggable(Level.WARNING))
                {
                    log.warning("Exception Authenticating:\n" + e.getStackTrace());
                }

                // If the redirect also fails, the error is logged and the request is still refused
                // with false.
                try
                {
                    response.sendRedirect(errorPage);
                    return false;
                } catch (IOException ioe)
                {
                    if (log.isLoggable(Level.WARNING))
                    {
                        log.warning("Exception setting response Error page:\n" + ioe.getStackTrace());
                    }
                    ioe.printStackTrace();
                    return false;
                }
            }

        } catch (IOException ioe)
        {
            if (log.isLoggable(Level.WARNING))
            {
                log.warning("Exception setting response Error page:\n" + ioe.getStackTrace());
            }
            ioe.printStackTrace();
            return false;
        }
    }

    public static CalraVioBirtAuthenticator getKkBirtAuthenticator(ServletConfig config)
            throws ServletException
    {
        if (kkBirtAuthenticator == null)
        {
            synchronized (mutex)
            {
                if (kkBirtAuthenticator == null)
                {
                    // The authenticator is initialised in a local and only then published, so no
                    // thread sees it before init completes. If init throws, the field stays null
                    // and the next call tries again.
                    CalraVioBirtAuthenticator authenticator = new CalraVioBirtAuthenticator();
                    authenticator.init(config);
                    kkBirtAuthenticator = authenticator;
                }
            }
        }
        return kkBirtAuthenticator;
    }
}
