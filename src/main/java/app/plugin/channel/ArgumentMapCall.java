/*
 * Serves a call described by a plain map: the method name is read from the "method" key and
 * arguments by key. Success and error are recorded in ResultRecord instead of being sent, so the
 * caller reports afterwards through sendError, successMap or errorMap, or the add methods. The
 * legacy flag is what isInTransaction returns, and the add methods skip appending while it is
 * true.
 */
package app.plugin.channel;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArgumentMapCall
    extends ResultHandler
{
    public final Map arguments;
    public final ResultRecord result = new ResultRecord();
    public final boolean legacy;

    public ArgumentMapCall(Map arguments, boolean legacy)
    {
        this.arguments = arguments;
        this.legacy = legacy;
    }

    @Override
    public Object getArgument(String key)
    {
        return arguments.get(key);
    }

    @Override
    public boolean isInTransaction()
    {
        return legacy;
    }

    @Override
    public String getMethod()
    {
        return (String)arguments.get("method");
    }

    @Override
    public boolean hasArgument(String key)
    {
        return arguments.containsKey(key);
    }

    /**
     * Keeps the latest reported outcome; success does not clear earlier error fields, and error
     * does not clear an earlier value.
     */
    public class ResultRecord
        implements ResultSink
    {
        public Object value;
        public String code;
        public String message;
        public Object details;

        @Override
        public void error(String code, String message, Object details)
        {
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public void success(Object result)
        {
            value = result;
        }
    }

    @Override
    public ResultSink resultSink()
    {
        return result;
    }

    /**
     * Builds {"error": {"code", "message", "data"}}, with the recorded details placed under
     * "data".
     */
    public Map errorMap()
    {
        Map map = new HashMap();
        Map errorMap = new HashMap();
        errorMap.put("code", result.code);
        errorMap.put("message", result.message);
        errorMap.put("data", result.details);
        map.put("error", errorMap);
        return map;
    }

    public Map successMap()
    {
        Map map = new HashMap();
        map.put("result", result.value);
        return map;
    }

    public void sendError(MethodChannel.Result methodResult)
    {
        // Forwards only the recorded error fields; a recorded success value is not sent here.
        methodResult.error(result.code, result.message, result.details);
    }

    /**
     * Appends to the caller's list only when the call is not in a transaction.
     */
    public void addErrorMap(List arguments)
    {
        if (!isInTransaction()) {
            arguments.add(errorMap());
        }
    }

    public void addSuccessMap(List arguments)
    {
        if (!isInTransaction()) {
            arguments.add(successMap());
        }
    }
}
