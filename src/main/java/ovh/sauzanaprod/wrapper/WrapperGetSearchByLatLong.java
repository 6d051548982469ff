/*
 * Looks up cities near a device location by running the lat/long search off the main thread and
 * returning the result list to one registered listener on the main thread. A chargementEnCours
 * flag blocks new requests until onPostExecute finishes, so overlapping location updates are
 * dropped rather than queued. Errors from the request are kept in the task's fields and reported
 * through OnError with the message and, for coded server errors, their code.
 */
package ovh.sauzanaprod.wrapper;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.ravencorp.ravenesslibrary.divers.ExceptionBase;

import ovh.sauzanaprod.objet.Villes;
import ovh.sauzanaprod.utils.WsApi;

public class WrapperGetSearchByLatLong {
    protected WsApi api;
    boolean chargementEnCours = false;

    protected OnEventDataReceived onEventData = null;

    public WrapperGetSearchByLatLong(WsApi api) { this.api = api; }

    public void setOnEventListenerCall(OnEventDataReceived onEventData) { this.onEventData = onEventData; }

    public void execute(Location location) {
        if(!chargementEnCours) {
            chargementEnCours = true;
            // Coordinates travel as decimal strings, e.g. latitude 40.18 becomes "40.18"; location
            // must be non-null here.
            new WsApiAsync().execute(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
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
                userRet = api.getVillesFromLatLong(paramsArray[0], paramsArray[1]);
            } catch (ExceptionBase e) {
                errorMessage = e.getMessage();
                error = true;
                // A coded server error keeps its code; the generic branch below leaves it at 0.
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
                // Exception messages may be null, so the listener always gets a non-null string.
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
            // Cleared after dispatch, even if the callback threw, so later searches are not
            // blocked forever.
            chargementEnCours = false;
        }
    }
}
