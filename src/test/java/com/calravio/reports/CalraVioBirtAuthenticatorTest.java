/*
 * One named in-memory database is filled once for the class. Two settings files that point store1
 * at it are written to a temporary directory. Each test builds an authenticator or servlet from a
 * mocked servlet config and feeds it mocked requests. check() turns each outcome into "passed" or
 * the redirect target, so the expectations read as page names. All tests share the same rows, and
 * one test deletes a row, so each session key serves a single purpose.
 */
package com.calravio.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

/**
 * The servlets and the authenticator against an H2 database built from the shipped schema.
 */
class CalraVioBirtAuthenticatorTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. That way, a
     * connection opened from the URL in the settings file sees the rows inserted here.
     */
    private static final String URL = "jdbc:h2:mem:calravio;DB_CLOSE_DELAY=-1";

    @TempDir
    static Path dir;

    /**
     * The connection stays open for the whole class, and a test also uses it to delete a row.
     */
    static Connection db;

    static String propertiesFile;

    static String sharedPropertiesFile;

    @BeforeAll
    static void createDatabase() throws Exception
    {
        db = DriverManager.getConnection(URL, "sa", "");
        // This is an epoch-second time one hour ahead, used for live sessions. The 'gone' row gets
        // 1000 instead, so it counts as expired.
        int future = (int) (System.currentTimeMillis() / 1000) + 3600;
        try (Statement s = db.createStatement())
        {
            // The schema script is read from the test classpath.
            s.execute("RUNSCRIPT FROM 'classpath:schema.sql'");
            s.execute("INSERT INTO kk_panel VALUES (10, 'kk_panel_reports'), (11, 'kk_panel_orders')");
            // customer 5 may run reports in store1, customer 6's role is denied, customer 7's role is
            // in another store, customer 8 has no role for the reports panel
            s.execute("INSERT INTO kk_role_to_panel VALUES (1, 10, 0), (2, 10, 1), (3, 11, 0)");
            // Customer 7's role is bound to store 'other', not store1, so it only passes when
            // customers are shared.
            s.execute("INSERT INTO kk_customers_to_role VALUES (5, 1, 'store1'), (6, 2, 'store1'), (7, 1, 'other'), (8, 3, 'store1')");
            // 'cached' is a second live session for customer 5, so the cache test can delete it
            // without disturbing s5. Session s7 has no store.
            s.execute("INSERT INTO sessions VALUES ('s5', " + future + ", 'store1', 5), ('gone', 1000, 'store1', 5), ('s6', "
                    + future + ", 'store1', 6), ('s7', " + future + ", NULL, 7), ('s8', " + future + ", 'store1', 8), ('cached', "
                    + future + ", 'store1', 5)");
        }
        // With engineMode 0, every requested store is read from the store1 keys, as
        // GetDbParamsTest shows. That is why storeA and storeB below still reach this database.
        String settings = "calravio.engineMode = 0\n" + "torque.dsfactory.store1.connection.driver = org.h2.Driver\n"
                + "torque.dsfactory.store1.connection.url = " + URL + "\n" + "torque.dsfactory.store1.connection.user = sa\n"
                + "torque.dsfactory.store1.connection.password =\n";
        propertiesFile = Files.writeString(dir.resolve("calravio.properties"), settings).toString();
        // This file is the same settings with the customersShared flag turned on.
        sharedPropertiesFile = Files.writeString(dir.resolve("shared.properties"), settings + "calravio.customersShared = true\n")
                .toString();
    }

    static ServletConfig config(String securityEnabled, String propsFile)
    {
        ServletContext context = mock(ServletContext.class);
        // Any path passed to getRealPath is mapped under the temporary directory.
        when(context.getRealPath(anyString())).thenAnswer(i -> dir.toString() + i.getArgument(0));
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        when(config.getInitParameter("securityEnabled")).thenReturn(securityEnabled);
        when(config.getInitParameter("propertiesFile")).thenReturn(propsFile);
        return config;
    }

    static CalraVioBirtAuthenticator authenticator(String securityEnabled, String propsFile) throws Exception
    {
        CalraVioBirtAuthenticator authenticator = new CalraVioBirtAuthenticator();
        authenticator.init(config(securityEnabled, propsFile));
        return authenticator;
    }

    /**
     * All three values are passed as strings, and cId must parse as a number for a request to
     * pass.
     */
    static HttpServletRequest request(String storeId, String sessionId, String cId)
    {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("storeId")).thenReturn(storeId);
        when(request.getParameter("sessionId")).thenReturn(sessionId);
        when(request.getParameter("cId")).thenReturn(cId);
        return request;
    }

    /**
     * @return "passed", or the page the response was redirected to
     */
    static String check(CalraVioBirtAuthenticator authenticator, String storeId, String sessionId, String cId) throws IOException
    {
        HttpServletResponse response = mock(HttpServletResponse.class);
        // The third argument is passed as null in every call.
        if (authenticator.authenticate(request(storeId, sessionId, cId), response, null))
        {
            return "passed";
        }
        ArgumentCaptor<String> page = ArgumentCaptor.forClass(String.class);
        // verify fails the test unless sendRedirect was called exactly once, so a refusal without
        // a redirect cannot go unnoticed.
        verify(response).sendRedirect(page.capture());
        return page.getValue();
    }

    @Test
    void viewerServletAuthenticatesTheRequestParameters() throws Exception
    {
        CalraVioViewerServlet servlet = new CalraVioViewerServlet();
        servlet.init(config("true", propertiesFile));

        // The viewer servlet takes storeId, sessionId and cId from the request parameters.
        assertTrue(servlet.__authenticate(request("store1", "s5", "5"), mock(HttpServletResponse.class)));

        HttpServletResponse response = mock(HttpServletResponse.class);
        assertFalse(servlet.__authenticate(request("store1", "gone", "5"), response));
        verify(response).sendRedirect("sessionExpired.html");
    }

    @Test
    void engineServletAuthenticatesTheReferer() throws Exception
    {
        CalraVioEngineServlet servlet = new CalraVioEngineServlet();
        servlet.init(config("true", propertiesFile));

        HttpServletRequest request = mock(HttpServletRequest.class);
        // The engine servlet takes the same three values from the query string of the referer
        // header instead.
        when(request.getHeader("referer")).thenReturn("http://shop.test/report?storeId=store1&sessionId=s5&cId=5");
        assertTrue(servlet.__authenticate(request, mock(HttpServletResponse.class)));

        HttpServletResponse response = mock(HttpServletResponse.class);
        // A request with no referer at all is refused with the error page.
        assertFalse(servlet.__authenticate(mock(HttpServletRequest.class), response));
        verify(response).sendRedirect("unathorised.html");

        request = mock(HttpServletRequest.class);
        // A referer with no query string is refused the same way.
        when(request.getHeader("referer")).thenReturn("http://shop.test/report");
        response = mock(HttpServletResponse.class);
        assertFalse(servlet.__authenticate(request, response));
        verify(response).sendRedirect("unathorised.html");
    }

    @Test
    void validSessionPassesAndIsThenServedFromTheCache() throws Exception
    {
        CalraVioBirtAuthenticator authenticator = authenticator("true", propertiesFile);
        assertEquals("passed", check(authenticator, "store1", "cached", "5"));

        try (Statement s = db.createStatement())
        {
            // The row is gone from the database, yet the same authenticator still passes the
            // session on the second check. This shows the first result was kept.
            s.execute("DELETE FROM sessions WHERE sesskey = 'cached'");
        }
        assertEquals("passed", check(authenticator, "store1", "cached", "5"));
    }

    @Test
    void missingOrBadParametersGoToTheErrorPage() throws Exception
    {
        CalraVioBirtAuthenticator authenticator = authenticator("true", propertiesFile);
        // A missing parameter, the session value "not_set" or a non-numeric cId each go to the
        // error page, never to the session-expired page.
        assertEquals("unathorised.html", check(authenticator, null, "s5", "5"));
        assertEquals("unathorised.html", check(authenticator, "store1", null, "5"));
        assertEquals("unathorised.html", check(authenticator, "store1", "s5", null));
        assertEquals("unathorised.html", check(authenticator, "store1", "not_set", "5"));
        assertEquals("unathorised.html", check(authenticator, "store1", "s5", "five"));
    }

    @Test
    void unknownOrExpiredSessionGoesToTheSessionExpiredPage() throws Exception
    {
        CalraVioBirtAuthenticator authenticator = authenticator("true", propertiesFile);
        // "nobody" has no session row at all, and "gone" has an expiry in the past. Both lead to
        // sessionExpired.html.
        assertEquals("sessionExpired.html", check(authenticator, "store1", "nobody", "5"));
        assertEquals("sessionExpired.html", check(authenticator, "store1", "gone", "5"));
    }

    @Test
    void roleThatMayNotRunReportsOrNoRoleGoesToTheErrorPage() throws Exception
    {
        CalraVioBirtAuthenticator authenticator = authenticator("true", propertiesFile);
        // s6's role is linked to the reports panel with the last column set to 1. s8's role is
        // linked only to panel 11. Both are refused even though their sessions are live.
        assertEquals("unathorised.html", check(authenticator, "store1", "s6", "6"));
        assertEquals("unathorised.html", check(authenticator, "store1", "s8", "8"));
    }

    @Test
    void sharedCustomersIgnoreTheStoreOfTheRole() throws Exception
    {
        // Without sharing, customer 7's role in store 'other' does not count for storeA. With
        // customersShared, the role's store is ignored, so even storeB passes.
        assertEquals("unathorised.html", check(authenticator("true", propertiesFile), "storeA", "s7", "7"));
        assertEquals("passed", check(authenticator("true", sharedPropertiesFile), "storeB", "s7", "7"));
    }

    @Test
    void securityIsOnUnlessTheInitParameterTurnsItOff() throws Exception
    {
        // With "false", authenticate returns true even with a null request, so no parameter is
        // read.
        assertTrue(authenticator("false", propertiesFile).authenticate(null, mock(HttpServletResponse.class), null));
        // A missing init parameter leaves security on: the missing sessionId is still refused.
        assertEquals("unathorised.html", check(authenticator(null, propertiesFile), "store1", null, "5"));
    }
}
