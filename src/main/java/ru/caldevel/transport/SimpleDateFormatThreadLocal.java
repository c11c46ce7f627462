/*
 * Gives each thread its own dd/MM/yyyy HH:mm:ss SimpleDateFormat, which isn't thread-safe.
 */
package ru.caldevel.transport;

import java.text.SimpleDateFormat;

final class SimpleDateFormatThreadLocal extends ThreadLocal
{
    @Override
    protected final Object initialValue()
    {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    }
}
