package app.plugin.channel;

import command.SlotPlan;

/**
 * Result sink that also exposes method, arguments, SQL plan, batch id, and the no-result and
 * continue-on-error options.
 */
public interface QueryCall
    extends ResultSink
{
    Object getArgument(String key);

    SlotPlan getSqlQuery();

    boolean isInTransaction();

    Integer getBatchId();

    boolean isNoResult();

    String getMethod();

    boolean hasArgument(String key);

    Boolean getContinueOnError();
}
