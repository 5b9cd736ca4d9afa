package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates a report task which is used to communicate a report to the
 * SDK API in a thread safe manner.
 */
public final class Report extends TaskBase
{
    /**
     * The source of the report
     */
    private int source;

    /**
     * The report code
     */
    private int code;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param source
     *            report source
     * @param code
     *            report code
     */
    public Report(int source, int code)
    {
        this.source = source;
        this.code = code;
    }

    /**
     * On execution the onReport callback is invoked.
     * Additionally a log message is written indicating that a report message was sent.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;
        // No shutdown check, so reports are logged and delivered even during shutdown.
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(341)
                .appendText(api.session.getDeviceType().toString()).appendPlaceholder(342).appendInt(code)
                .appendPlaceholder(343).newLine();
        // source is not passed to the callback; it only takes part in equals, hashCode and
        // toString.
        api.listener.onReport(api.session.getDeviceType(), code);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof Report))
        {
            return false;
        }

        else if (this.source == ((Report) obj).source && this.code == ((Report) obj).code)
        {
            return true;
        }

        else
        {
            return false;
        }

    }

    @Override
    public final int hashCode()
    {
        int hash = 17;
        // Hashes source and code in the same order as equals, e.g. (1,2) gives 31*(31*17+1)+2.
        hash = 31 * hash + this.source;
        hash = 31 * hash + this.code;
        return hash;
    }

    @Override
    public final String toString()
    {
        return this.getClass().getSimpleName() + "(" + this.source + ", " + this.code + ")";
    }

}
