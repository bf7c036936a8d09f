/*
 * Swaps System.out and System.err for print streams that send printed strings to this class's
 * SLF4J logger at info and error level, and can swap the original streams back; the redirected
 * flag makes repeated redirect or reset calls do nothing.
 */
package com.taltavia.isd.sksj.logging;

import java.io.PrintStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemOutInterceptor
{

    private static final Logger logger = LoggerFactory.getLogger(SystemOutInterceptor.class);

    /**
     * Captured at class initialization, so reset restores the streams that were in place before
     * redirect.
     */
    private static final PrintStream STD_OUT = System.out;
    private static final PrintStream STD_ERR = System.err;
    
    private static boolean redirected = false;
    
    public static void redirect()
    {
        if (!redirected)
        {
            System.setOut(newSystemOutInterceptor(STD_OUT, logger::isInfoEnabled, logger::info));
            System.setErr(newSystemOutInterceptor(STD_ERR, logger::isErrorEnabled, logger::error));
            redirected = true;
        }
    }
    
    public static void reset()
    {
        if (redirected)
        {
            System.setOut(STD_OUT);
            System.setErr(STD_ERR);
            redirected = false;
        }
    }
    
    private static PrintStream newSystemOutInterceptor(final PrintStream systemPrintStream, Supplier<Boolean> enabled, Consumer<String> log)
    {
        return new PrintStream(systemPrintStream, true)
        {
            @Override
            public void print(String string)
            {
                // Each String print or println becomes one log entry, only when that level is
                // enabled; these two methods never write to the wrapped stream.
                println(string);
            }

            @Override
            public void println(String string)
            {
                if (enabled.get())
                {
                    log.accept(string);
                }
            }
        };
    }
}
