/*
 * @Order makes the default-format test run first. Each later test then sets its own currency
 * before formatting, so no test relies on what the one before it left in the static fields.
 */
package com.calravio.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * CurrencyMgr keeps its currency in static fields, so the default is checked before any
 * setCurrency.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CurrencyMgrTest
{
    @Test
    @Order(1)
    void defaultCurrencyBeforeAnySetCurrencyAndNullInNullOut() throws Exception
    {
        // The default uses a left dollar sign, comma grouping and two decimals, so 1234.5 becomes
        // "$1,234.50".
        assertEquals("$1,234.50", CurrencyMgr.formatPrice(new BigDecimal("1234.5")));
        assertNull(CurrencyMgr.formatPrice(null));
    }

    @Test
    @Order(2)
    void leftSymbolOrRightSymbolWhenLeftIsEmpty() throws Exception
    {
        // As used here, the arguments are the left symbol, right symbol, decimal separator,
        // grouping separator and decimal places as text.
        CurrencyMgr.setCurrency("$", "USD", ".", ",", "2");
        assertEquals("$12.00", CurrencyMgr.formatPrice(new BigDecimal("12")));
        CurrencyMgr.setCurrency("", " EUR", ".", ",", "2");
        assertEquals("12.00 EUR", CurrencyMgr.formatPrice(new BigDecimal("12")));
    }

    @Test
    @Order(3)
    void separatorsGroupingAndDecimalPlaces() throws Exception
    {
        // Comma is the decimal separator and period the grouping, with three places, so
        // 1234567.8912 loses its fourth decimal.
        CurrencyMgr.setCurrency("", "", ",", ".", "3");
        assertEquals("1.234.567,891", CurrencyMgr.formatPrice(new BigDecimal("1234567.8912")));
        // With zero places and an empty grouping separator, 1234567.5 comes out as 1234568.
        CurrencyMgr.setCurrency("", "", ".", "", "0");
        assertEquals("1234568", CurrencyMgr.formatPrice(new BigDecimal("1234567.5")));
    }
}
