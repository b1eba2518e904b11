/*
 * Receives the outcome of SendConstants.sendConstants and reposts each result to the UI thread as
 * a runnable. SuccessTask stores the new numbers, while FailTask and ExceptionTask only log. Every
 * callback casts the context to Activity to reach runOnUiThread, so the context passed in must be
 * an Activity.
 */
package com.alvano.uchat.view;

import android.app.Activity;
import android.content.Context;

import com.alvano.uchat.captcha.Callback;
import com.alvano.uchat.db.DBOperatorService;

import java.util.List;

class SendCallback implements Callback {
    private final Context ctx;
    private final List sList;
    private final DBOperatorService dbo;

    SendCallback(Context ctx,List list,DBOperatorService service){
        this.ctx=ctx;
        this.sList=list;
        dbo=service;
    }
    @Override
    public void onSuccess(Object object) {
        ((Activity)this.ctx).runOnUiThread(new SuccessTask(this,object,sList,dbo));
    }

    @Override
    public void onFail(int code, Object object) {
        ((Activity)this.ctx).runOnUiThread(new FailTask(this,object));
    }

    @Override
    public void onException(Throwable throwable) {
        ((Activity)this.ctx).runOnUiThread(new ExceptionTask(this,throwable));
    }
}
