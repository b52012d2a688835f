/*
 * Adapts a Flutter MethodCall and its Result to ResultHandler: arguments and the method name come
 * straight from the call. Success and error go at once through ChannelResultSink to the Flutter
 * Result, unlike the recording map-based variant.
 */
package app.plugin.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MethodCallRequest
    extends ResultHandler
{
    public class ChannelResultSink
        implements ResultSink
    {
        public final MethodChannel.Result result;

        public ChannelResultSink(MethodChannel.Result result)
        {
            this.result = result;
        }

        @Override
        public void error(String code, String message, Object details)
        {
            result.error(code, message, details);
        }

        @Override
        public void success(Object result)
        {
            // The qualifier is needed because the parameter named result hides the field.
            this.result.success(result);
        }
    }

    public final MethodCall call;
    public final ChannelResultSink resultWrapper;

    public MethodCallRequest(MethodCall call, MethodChannel.Result methodResult)
    {
        this.call = call;
        resultWrapper = new ChannelResultSink(methodResult);
    }

    @Override
    public Object getArgument(String key)
    {
        return call.argument(key);
    }

    @Override
    public String getMethod()
    {
        return call.method;
    }

    @Override
    public boolean hasArgument(String key)
    {
        return call.hasArgument(key);
    }

    @Override
    public ResultSink resultSink()
    {
        return resultWrapper;
    }
}
