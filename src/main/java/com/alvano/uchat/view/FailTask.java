/*
 * Logs the failure payload reported to SendCallback; it runs on the UI thread and changes no
 * state.
 */
package com.alvano.uchat.view;

import android.util.Log;

class FailTask implements Runnable{
    private final Object object;
    final SendCallback outer;

    FailTask(SendCallback outer,Object object){
        this.outer=outer;
        this.object=object;
    }
    @Override
    public void run() {
        Log.e(ContactFragment.TAG,"onFail"+object.toString());
    }
}
