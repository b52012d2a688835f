package app.plugin.channel;

/**
 * Sends error and success to whatever sink a subclass returns from resultSink, so each subclass
 * decides whether results are forwarded or recorded.
 */
public abstract class ResultHandler
    extends MethodResult
{
    public abstract ResultSink resultSink();

    public void error(String code, String message, Object details)
    {
        resultSink().error(code, message, details);
    }

    public void success(Object result)
    {
        resultSink().success(result);
    }
}
