/*
 * Logs the message of an exception reported to SendCallback; SendCallback runs it on the UI
 * thread, and it changes no state.
 */
package com.alvano.uchat.view;

import android.util.Log;

class ExceptionTask implements Runnable{
    private final Throwable throwable;
    final SendCallback outer;

    ExceptionTask(SendCallback outer,Throwable throwable) {
        this.outer=outer;
        this.throwable=throwable;
    }

    @Override
    public void run() {
        Log.e(ContactFragment.TAG,"CCOnClickListener:"+throwable.getLocalizedMessage());
    }
}
