/*
 * Supplies each thread its own decimal-comma formatter for amounts.
 */
package ru.caldevel.transport;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * DecimalFormat is not thread-safe, so each thread gets its own instance.
 * Суммы с запятой: "150,00".
 */
final class DecimalFormatThreadLocal extends ThreadLocal
{
    @Override
    protected final Object initialValue()
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        // "0.00" always prints two fraction digits and at least one integer digit, e.g. 0.5
        // becomes "0,50". parse returns a BigDecimal, and callers cast get() to DecimalFormat
        // because the ThreadLocal is raw.
        DecimalFormat format = new DecimalFormat("0.00", symbols);
        format.setParseBigDecimal(true);
        return format;
    }
}
