/*
 * Searches cities by name in a background AsyncTask and hands the matching list, or an error with
 * message and code, to the single listener set through setOnEventListenerCall. Only one search
 * runs at a time: chargementEnCours is set in execute and cleared at the end of onPostExecute, and
 * any search started in between is silently ignored. onPostExecute runs on the main thread, so
 * listener callbacks can touch views directly.
 */
package ovh.sauzanaprod.wrapper;

import android.os.AsyncTask;
import android.util.Log;

import com.ravencorp.ravenesslibrary.divers.ExceptionBase;

import ovh.sauzanaprod.objet.Villes;
import ovh.sauzanaprod.utils.WsApi;

public class WrapperGetSearchByName {
    protected WsApi api;
    boolean chargementEnCours = false;

    protected OnEventDataReceived onEventData = null;

    public WrapperGetSearchByName(WsApi api) { this.api = api; }

    public void setOnEventListenerCall(OnEventDataReceived onEventData) { this.onEventData = onEventData; }

    public void execute(String search) {
        if(!chargementEnCours) {
            // While a search is pending this call does nothing, so a newer query typed meanwhile
            // is lost, not queued.
            chargementEnCours = true;
            new WsApiAsync().execute(search);
        }
    }

    public interface OnEventDataReceived {
        void OnGetData(Villes villes);
        void OnError(String errorMsg, int code);
    }

    private class WsApiAsync extends AsyncTask<String, Void, String> {
        Villes userRet;
        boolean error=false;
        int errorCode=0;
        String errorMessage="";

        protected void onPreExecute() {}

        protected String doInBackground(String... paramsArray) {
            try {
                userRet = api.getVillesFromName(paramsArray[0]);
            } catch (ExceptionBase e) {
                errorMessage = e.getMessage();
                error = true;
                // Server errors with a custom code keep it; other failures report code 0.
                errorCode = e.codeCustom;
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                error = true;
            }

            return "";
        }

        protected void onPostExecute(String result) {
            try
            {
                // A null exception message is replaced by an empty string before dispatch.
                if (errorMessage == null) errorMessage = "";
                if(error)
                    onEventData.OnError(errorMessage, errorCode);
                else if(onEventData != null)
                    onEventData.OnGetData(userRet);
            } catch(Exception ex)
            {
                ex.printStackTrace();
                Log.e("POST_EXECUTE", this.getClass().getName() + ":" + ex.getMessage());
            }
            // Reset happens even if the listener threw, since that exception is caught and logged
            // above.
            chargementEnCours = false;
        }
    }
}
