package app.api.handlers;

import android.os.Handler;

import app.core.ActionRunnable;

import java.util.TimerTask;

public final class UiPostTask extends TimerTask {
    public final ResponseBuilder server;

    public UiPostTask(ResponseBuilder server) {
        this.server = server;
    }

    @Override
    public final void run() {
        Handler handler = this.server.handler;
        if (handler != null)
            handler.post(new ActionRunnable(4, this));
    }
}
