package com.calravio.reports;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Built-in currency manager that formats amounts into a currency String
 */
public class CurrencyMgr
{
    private static Logger log = Logger.getLogger("com.calravio.reports");

    private static Currency currency;

    private static DecimalFormat currencyFormatter;

    /**
     * Constructor
     */
    public CurrencyMgr()
    {

        log.fine("CurrencyMgr() created");
    }
    
    /**
     * Set the currency parameters. Once this is called formatPrice will format 
     * the amount and include the currency characters and separators
     * 
     * @param symbolLeft
     * @param symbolRight
     * @param decimalPoint
     * @param thousandsPoint
     * @param decimalPlaces
     */
    public static void setCurrency(String symbolLeft, String symbolRight, String decimalPoint,
            String thousandsPoint, String decimalPlaces)
    {
        currency = new Currency();
        currency.setSymbolLeft(symbolLeft);
        currency.setSymbolRight(symbolRight);
        currency.setDecimalPoint(decimalPoint);
        currency.setThousandsPoint(thousandsPoint);
        currency.setDecimalPlaces(decimalPlaces);

        log.fine("Set Currency to : " + currency.toString());

        setCurrencyFormatter(getFormatter(currency));
    }
    
    /**
     * The method returns a currency formatted string of the price based 
     * on the currency symbol and thousands and decimal places that were set 
     * using setCurrency().
     * 
     * @param number
     * @return Returns a formatted String, or null if the number is null
     * @throws Exception
     */
    public static String formatPrice(BigDecimal number) throws Exception
    {
        if (number == null)
        {
            log.fine("formatPrice - price is null");
            return null;
        }

        Currency curr = getCurrency();

        DecimalFormat formatter = getCurrencyFormatter();
        
        String ret = formatter.format(number);
        
        // Add in the Left Currency Symbol
        if (curr.getSymbolLeft() != null && curr.getSymbolLeft().length() > 0)
        {
            return curr.getSymbolLeft() + ret;
        }
        // Add in the Right Currency Symbol
        else if (curr.getSymbolRight() != null && curr.getSymbolRight().length() > 0)
        {
            return ret + curr.getSymbolRight();
        }

        log.finer("formatPrice - price " + number + " formatted to " + ret);

        return ret;
    }

    /**
     * The formatter is set up using the parameters passed in the Currency object
     * 
     * @param curr
     * @return Returns a DecimalFormat formatters
     */
    private static DecimalFormat getFormatter(Currency curr)
    {
        DecimalFormat dFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        if (curr.getDecimalPoint() != null && curr.getDecimalPoint().length() > 0)
        {
            dfs.setDecimalSeparator(curr.getDecimalPoint().charAt(0));
        }
        if (curr.getThousandsPoint() != null && curr.getThousandsPoint().length() > 0)
        {
            dfs.setGroupingSeparator(curr.getThousandsPoint().charAt(0));
        } else
        {
            dfs.setGroupingSeparator('\u0000'); // Unicode null character
            dFormat.setGroupingUsed(false);
        }

        dFormat.setDecimalFormatSymbols(dfs);

        if (curr.getDecimalPlaces() != null)
        {
            dFormat.setMaximumFractionDigits(Integer.parseInt(curr.getDecimalPlaces()));
            dFormat.setMinimumFractionDigits(Integer.parseInt(curr.getDecimalPlaces()));
        }

        return dFormat;
    }
    
    /**
     * @return the currencyFormatter
     */
    private static DecimalFormat getCurrencyFormatter()
    {
        return currencyFormatter;
    }

    /**
     * @param currencyFormatter the currencyFormatter to set
     */
    private static void setCurrencyFormatter(DecimalFormat currencyFormatter)
    {
        CurrencyMgr.currencyFormatter = currencyFormatter;
    }

    /**
     * Checks if a currency was set and if not, sets it to a default currency.
     * 
     * @return Returns the current Currency
     */
    private static Currency getCurrency()
    {
        if (currency == null)
        {
            setDefaultCurrency();
        }

        return currency;
    }

    /**
     * Sets the currency to a default style
     */
    private static void setDefaultCurrency()
    {
        log.fine("Setting Default Currency");

        setCurrency("$", null, ".", ",", "2");
    }
}
