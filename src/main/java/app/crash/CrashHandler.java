/*
 * Serves as the process-wide uncaught-exception handler that App installs. For each uncaught
 * exception it builds one line holding the thread, the message, a short stack trace and the
 * cause's message and trace. It logs that line through App.LOG, sends it as a fatal exception
 * through Analytics, and then passes the exception on to the handler that was the default before
 * it.
 */
package app.crash;

import java.util.Locale;

import app.analytics.Analytics;
import app.bradatec.config.AppContext;

class CrashHandler implements Thread.UncaughtExceptionHandler
{
    final App application;
    final Thread.UncaughtExceptionHandler defaultHandler;

    CrashHandler(App application,
                 Thread.UncaughtExceptionHandler defaultHandler)
    {
        this.application = application;
        this.defaultHandler = defaultHandler;
    }

    /**
     * Keeps at most three frames. Five frames give "[f0,\nf1,\nf2...]", and exactly three frames
     * end the same way. Two frames give "[f0,\nf1]", and an empty trace gives "[]".
     */
    private String formatStackTrace(StackTraceElement[] trace)
    {
        StringBuilder sb = new StringBuilder(trace.length == 0 ? "[]" : "[");
        for (int i = 0; i < trace.length; i++)
        {
            sb.append(trace[i].toString());
            if (i == 2)
            {
                sb.append("...]");
                break;
            }
            else
            {
                sb.append(i == trace.length - 1 ? "]" : ",\n");
            }
        }
        return sb.toString();
    }

    @Override
    public void uncaughtException(Thread thread,
                                  Throwable ex)
    {
        String info = String.format(Locale.US, "UNCAUGHT EXCEPTION ON %s: %s -> %s; %s -> %s",
                thread, ex.getMessage(), formatStackTrace(ex.getStackTrace()),
                ex.getCause() != null ? ex.getCause().getMessage() : "?",
                ex.getCause() != null ? formatStackTrace(ex.getCause().getStackTrace()) : "?");
        App.LOG.error(info);
        // Also report the crash through analytics
        Analytics analytics = Analytics.getInstance(AppContext.getContext());
        analytics.sendException("Installation", info, true);
        // Forwarding comes last, so the report is logged and sent before the previous handler
        // runs.
        defaultHandler.uncaughtException(thread, ex);
    }
}
