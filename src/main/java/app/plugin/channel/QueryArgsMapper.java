/*
 * toMap returns null when the call has no SQL plan, otherwise a new map with "sql" and "arguments"
 * taken from the plan.
 */
package app.plugin.channel;

import command.SlotPlan;

import java.util.HashMap;
import java.util.Map;

public abstract class QueryArgsMapper
{
    public static Map toMap(QueryCall call)
    {
        SlotPlan query = call.getSqlQuery();
        Map map = null;
        if (query != null) {
            map = new HashMap();
            map.put("sql", query.getSql());
            map.put("arguments", query.getArguments());
        }
        return map;
    }
}
