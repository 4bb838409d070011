package com.calravio.reports;

/**
 * Plain holder for the settings CurrencyMgr formats with. Every field is a String, so
 * decimalPlaces stays text until a formatter is built from it.
 */
public class Currency
{
    /**
     * When formatting, symbolLeft wins if it is non-empty; symbolRight is used only when
     * symbolLeft is null or empty.
     */
    private String symbolLeft;
    private String symbolRight;
    /**
     * The formatter uses only the first character of decimalPoint and thousandsPoint.
     */
    private String decimalPoint;
    private String thousandsPoint;
    /**
     * Parsed as an int when the formatter is built; text that is not a whole number throws
     * NumberFormatException there, not here.
     */
    private String decimalPlaces;

    /**
     * @return String representation of the currency
     */
    public String toString()
    {
        // Labels are padded to one width so the values line up in the log; unset fields print as
        // "null".
        StringBuffer str = new StringBuffer();
        str.append("Currency:\n");
        str.append("decimalPlaces  = ").append(getDecimalPlaces()).append("\n");
        str.append("decimalPoint   = ").append(getDecimalPoint()).append("\n");
        str.append("symbolLeft     = ").append(getSymbolLeft()).append("\n");
        str.append("symbolRight    = ").append(getSymbolRight()).append("\n");
        str.append("thousandsPoint = ").append(getThousandsPoint()).append("\n");
        return str.toString();
    }

    /**
     * @return Returns the decimalPlaces.
     */
    public String getDecimalPlaces()
    {
        return decimalPlaces;
    }

    /**
     * Data used to set the number of decimal places
     * 
     * @param decimalPlaces
     *            The decimalPlaces to set.
     */
    public void setDecimalPlaces(String decimalPlaces)
    {
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * @return Returns the decimalPoint.
     */
    public String getDecimalPoint()
    {
        return decimalPoint;
    }

    /**
     * Data used to set the decimal point
     * 
     * @param decimalPoint
     *            The decimalPoint to set.
     */
    public void setDecimalPoint(String decimalPoint)
    {
        this.decimalPoint = decimalPoint;
    }

    /**
     * @return Returns the symbolLeft.
     */
    public String getSymbolLeft()
    {
        return symbolLeft;
    }

    /**
     * Data used to set the symbol to display to the left of the currency
     * 
     * @param symbolLeft
     *            The symbolLeft to set.
     */
    public void setSymbolLeft(String symbolLeft)
    {
        this.symbolLeft = symbolLeft;
    }

    /**
     * @return Returns the symbolRight.
     */
    public String getSymbolRight()
    {
        return symbolRight;
    }

    /**
     * Data used to set the symbol to display to the right of the currency
     * 
     * @param symbolRight
     *            The symbolRight to set.
     */
    public void setSymbolRight(String symbolRight)
    {
        this.symbolRight = symbolRight;
    }

    /**
     * @return Returns the thousandsPoint.
     */
    public String getThousandsPoint()
    {
        return thousandsPoint;
    }

    /**
     * Data used to set the thousands point
     * 
     * @param thousandsPoint
     *            The thousandsPoint to set.
     */
    public void setThousandsPoint(String thousandsPoint)
    {
        this.thousandsPoint = thousandsPoint;
    }
}
