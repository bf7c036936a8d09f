/*
 * Shortens over-long strings by keeping equal head and tail parts around a marker; the setters
 * update the shared limit and kept length together for parse.
 */
package com.taltavia.isd.sksj.logging;

public class SecureLog
{
    
    private static final int DEF_MAX_SIZE = 1024;
    private static final String INSERTION = "]....[";
    
    private static int maxSize = DEF_MAX_SIZE;
    private static int idx = (DEF_MAX_SIZE - INSERTION.length()) / 2;
            
    public static void setMaxSize(int maxSize)
    {
        // Limits of six or less are ignored; a limit of 101 gives idx 47, so the output is 100
        // chars.
        if (maxSize > INSERTION.length())
        {
            SecureLog.maxSize = maxSize;
            SecureLog.idx = (maxSize - INSERTION.length()) / 2;
        }
    }
    
    public static void setDefMaxSize()
    {
        SecureLog.maxSize = DEF_MAX_SIZE;
        SecureLog.idx = (maxSize - INSERTION.length()) / 2;
    }
    
    public static String parse(final String str)
    {
        if (str == null)
        {
            return null;
        }
        
        final int length = str.length();
        if (length > maxSize)
        {
            // With the default idx of 509, a 2000-char string keeps 509 chars from each end.
            return str.substring(0, idx) 
                    + INSERTION
                    + str.substring(length - idx, length);
        }
        
        return str;
    }
}
