/*
 * Runnable that calls restoreLastWorkStep on the activity it was given, so the restore can be
 * posted or scheduled.
 */
package net.fentalio.vsfa.v105v.dailywork;

class RestoreLastWorkStepRunnable implements Runnable{
    final WorkManagerActivity activity;
    RestoreLastWorkStepRunnable(WorkManagerActivity inActivity){
        this.activity = inActivity;
    }
    @Override
    public void run() {
        activity.restoreLastWorkStep();
    }
}
