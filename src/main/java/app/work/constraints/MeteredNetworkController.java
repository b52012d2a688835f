/*
 * Constraint controller for tasks that require a METERED network, using the same shared network
 * state tracker from Equality.getInstance. isSatisfied casts the tracked state to NetworkState, so
 * any other type throws.
 */
package app.work.constraints;

import android.content.Context;

import app.constraints.Equality;

import executor.TaskExecutor;

import model.TaskSpec;

import network.NetworkState;

import work.Logger;
import work.NetworkType;

public class MeteredNetworkController
    extends ConstraintController
{
    public static final String TAG;

    public MeteredNetworkController(Context context, TaskExecutor executor)
    {
        super(Equality.getInstance(context, executor).getNetworkStateTracker());
    }

    @Override
    public boolean matchesTaskConstraint(TaskSpec instruction)
    {
        // Only tasks whose required network type is exactly METERED are matched; other types go to
        // other controllers.
        return instruction.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    public boolean isSatisfied(Object state)
    {
        return isSatisfiedBy((NetworkState)state);
    }

    /**
     * Returns true when the network is both connected and metered.
     */
    public boolean isSatisfiedBy(NetworkState state)
    {
        return state.isConnected() && state.isMetered();
    }

    static {
        // The log tag is built once, when the class is first loaded.
        TAG = Logger.tagFor("NetworkMeteredCtrlr");
    }
}
