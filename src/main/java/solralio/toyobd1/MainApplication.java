/*
 * Forwards every message posted to one shared Handler to a callback that can be swapped at any
 * time. Messages that arrive while no callback is set are dropped.
 */
package solralio.toyobd1;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

public class MainApplication extends Application{
    Handler.Callback realCallback=null;
    /**
     * Created with the Application, so it is bound to that thread's Looper.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(realCallback!=null)
                realCallback.handleMessage(msg);
        }
    };
    public Handler getHandler(){
        return handler;
    }
    public void setCallBack(Handler.Callback callback){
        realCallback=callback;
    }
}
