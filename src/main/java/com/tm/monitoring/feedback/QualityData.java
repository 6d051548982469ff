/*
 * Holds four network quality targets, coverage, signal, data and voice, each as a weight and
 * measure pair read from a JSON array under qos. parse reads them from a reply, saveToFile stores
 * that same array Base64-encoded in a private file, and loadFromFile parses the file back into the
 * same fields.
 */
package com.tm.monitoring.feedback;

import android.content.Context;
import android.util.Base64;

import com.tm.consent.FileStorage;
import com.tm.consent.Logger;
import com.tm.monitoring.NetPerformMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityData
{
	/**
	 * Each array stays null until its target is parsed; index 0 is the weight and index 1 the
	 * measure.
	 */
	double[] coverage = null;
	double[] dataScore = null;
	double[] voiceScore = null;
	double[] signalScore = null;

	public QualityData() { }

	public void loadFromFile(Context context){
		byte[] fileData;
		try
		{
			fileData = FileStorage.read(context, "ro_fbk_qos.dat");
			// No stored file leaves every field as it was.
			if (fileData == null)
				return;

			fileData = Base64.decode(fileData, android.util.Base64.NO_WRAP);

			String str = new String(fileData);
			JSONArray jsonData = new JSONArray(str);
			parseQualities(jsonData);
		}
		catch(Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	public void saveToFile(JSONObject json, Context context)
	{
		try
		{
			String qosData =  json.getJSONArray("qos").toString();
			qosData = Base64.encodeToString(qosData.getBytes(), android.util.Base64.NO_WRAP);
			FileStorage.write(context, qosData.getBytes(), "ro_fbk_qos.dat", Context.MODE_PRIVATE);
		}
		catch(Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	public boolean parse(JSONObject json)
	{
		try
		{
			if(json.has("qos")){
				return parseQualities(json.getJSONArray("qos"));
			}

		}
		catch(Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
		// False both when qos is absent and when parsing fails.
		return false;
	}

	private boolean parseQualities(JSONArray qualitiesJson) throws JSONException
	{
		// An empty or missing array returns false and keeps earlier values; entries with an
		// unknown t are skipped but still give true, and a later entry of the same kind replaces
		// an earlier one.
		if (qualitiesJson != null && qualitiesJson.length() != 0){
			Logger.log("TMFeedbackQuality", "Parsing JSON::" + qualitiesJson.toString());
			for (int i = 0; i < qualitiesJson.length(); i++){
				JSONObject obj = qualitiesJson.getJSONObject(i);
				String targetQuality = obj.optString("t", "");
				Double targetMeasure = obj.optDouble("m", 0.0);
				Double targetWeight = obj.optDouble("w", 0.0);

				if(targetQuality.equals("cov")){
					this.coverage = new double[2];
					this.coverage[0] = targetWeight;
					this.coverage[1] = targetMeasure;
					// Coverage keeps the complement of the measure: m 0.8 is stored as about 0.2,
					// and a missing m gives 1.
					this.coverage[1] = 1 - this.coverage[1];
				}

				if(targetQuality.equals("sig")){
					this.signalScore = new double[2];
					this.signalScore[0] = targetWeight;
					this.signalScore[1] = targetMeasure;
				}

				if(targetQuality.equals("data")){
					this.dataScore = new double[2];
					this.dataScore[0] = targetWeight;
					this.dataScore[1] = targetMeasure;
				}

				if(targetQuality.equals("voice")){
					this.voiceScore = new double[2];
					this.voiceScore[0] = targetWeight;
					this.voiceScore[1] = targetMeasure;
				}
			}
			return true;
		}
		return false;
	}
}
