package de.rendavia.ticketkauf.common;

public class CallerInfo
{
    public static final String TAG = "c";

    /**
     * Index 0 of the returned trace is this method.
     */
    private static StackTraceElement[] captureStackTrace()
    {
        try
        {
            throw new Exception();
        } catch (Exception ex)
        {
            return ex.getStackTrace();
        }
    }

    private static Class<?> loadCallerClass()
    {
        try
        {
            // frame at a fixed depth of the captured stack trace
            final StackTraceElement[] st = captureStackTrace();
            // Index 5 counts frames up from captureStackTrace, so adding or removing a wrapper
            // method between here and the caller changes which frame is read. A stack of fewer
            // than six frames throws ArrayIndexOutOfBoundsException, which is not caught.
            final String callerClassName = st[5].getClassName();

            return Class.forName(callerClassName);
        }
        catch (ClassNotFoundException e)
        {
            // Returns null when the class named in the frame cannot be loaded.
            return null;
        }
    }

    public static Class<?> getCallerClass()
    {
        return loadCallerClass();
    }

    public static String getCallerMethodName()
    {
        // Reads one index lower than loadCallerClass, because there is no extra wrapper here, so
        // both name the same caller frame.
        return captureStackTrace()[4].getMethodName();
    }
}
