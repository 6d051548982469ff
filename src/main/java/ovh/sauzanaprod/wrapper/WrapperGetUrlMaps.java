/*
 * Fetches map URLs for a city in chosen temperature and wind units on a background AsyncTask, then
 * reports the result or the error to one listener on the main thread. chargementEnCours guards
 * against overlap: it is set in execute, cleared at the end of onPostExecute, and any call made in
 * between is ignored. Failures are captured in the task's fields and delivered as OnError with a
 * message and, for coded server errors, their code.
 */
package ovh.sauzanaprod.wrapper;

import android.os.AsyncTask;
import android.util.Log;

import com.ravencorp.ravenesslibrary.divers.ExceptionBase;

import ovh.sauzanaprod.objet.UrlMaps;
import ovh.sauzanaprod.utils.WsApi;

public class WrapperGetUrlMaps {
    protected WsApi api;
    protected OnEventDataReceived onEventData = null;
    boolean chargementEnCours = false;

    public WrapperGetUrlMaps(WsApi api) { this.api = api; }

    public void setOnEventListenerCall(OnEventDataReceived onEventData) { this.onEventData = onEventData; }

    public void execute(String ville, String unit_temp, String unit_vent) {
        if(!chargementEnCours) {
            chargementEnCours = true;
            // Argument order must match getUrlMaps: city, temperature unit, wind unit, read back
            // as indexes 0 to 2.
            new WsApiAsync().execute(ville, unit_temp, unit_vent);
        }
    }

    public interface OnEventDataReceived {
        void OnGetData(UrlMaps urlMaps);
        void OnError(String errorMsg, int code);
    }

    private class WsApiAsync extends AsyncTask<String, Void, String> {
        UrlMaps userRet;
        boolean error=false;
        int errorCode=0;
        String errorMessage="";

        protected void onPreExecute() {}

        protected String doInBackground(String... paramsArray) {
            try {
                userRet = api.getUrlMaps(paramsArray[0], paramsArray[1], paramsArray[2]);
            } catch (ExceptionBase e) {
                errorMessage = e.getMessage();
                error = true;
                // Only coded server errors set errorCode; anything else leaves it 0.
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
                // getMessage may be null, so it is replaced with an empty string.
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
            // Cleared even when the listener throws, because that exception is caught and logged
            // above.
            chargementEnCours = false;
        }
    }
}
