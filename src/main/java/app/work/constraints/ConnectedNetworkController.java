/*
 * Constraint controller for tasks that require a CONNECTED network. It watches the shared network
 * state tracker taken from Equality.getInstance. isSatisfied casts the tracked state to
 * NetworkState, so any other state type throws.
 */
package app.work.constraints;

import android.content.Context;

import app.constraints.Equality;

import executor.TaskExecutor;

import model.TaskSpec;

import network.NetworkState;

import work.NetworkType;

public class ConnectedNetworkController
    extends ConstraintController
{
    public ConnectedNetworkController(Context context, TaskExecutor executor)
    {
        super(Equality.getInstance(context, executor).getNetworkStateTracker());
    }

    @Override
    public boolean matchesTaskConstraint(TaskSpec instruction)
    {
        // Tasks that ask for any other network type are not handled by this controller.
        return instruction.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    public boolean isSatisfied(Object state)
    {
        return isSatisfiedBy((NetworkState)state);
    }

    /**
     * Returns true when the network is both connected and validated.
     */
    public boolean isSatisfiedBy(NetworkState state)
    {
        return state.isConnected() && state.isValidated();
    }

}
