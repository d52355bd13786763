package app.api.handlers;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public final class ShutdownRunnable implements Runnable {
    @Override
    public final void run() {
        try {
            IBinder b = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", new Class[]{
                    String.class
            }).invoke(null, new Object[]{
                    "power"
            });
            Class stubClazz = Class.forName("android.os.IPowerManager$Stub");
            Object powerMgr = stubClazz.getMethod("asInterface", new Class[]{
                    IBinder.class
            }).invoke(null, new Object[]{
                    b
            });
            Method shutdown = stubClazz.getMethod("shutdown", new Class[]{
                    boolean.class,
                    String.class,
                    boolean.class
            });
            shutdown.invoke(powerMgr, new Object[]{
                    Boolean.valueOf(false),
                    "userrequested",
                    Boolean.valueOf(false)
            });
        } catch (Exception e) {
            Log.e("l", "Failed to invoke IPowerManager.shutdown() due to " + e.getMessage());
            e.printStackTrace();
        }
    }
}
