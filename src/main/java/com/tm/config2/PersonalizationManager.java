/*
 * Keeps the in-memory list of personalization modes, saves it to app preferences as Base64 text of
 * XOR-coded JSON, and reloads it with loadModes. A remote config id goes through applyMode, which
 * sets a mode's state and regenerate flag and sends an upload whose message type follows the new
 * state. Only when that upload reports it has started does applyModeChange run: it clears pending
 * data, drops modes that are now off (resetting random ids if asked), saves the list and tells any
 * listener on the task executor.
 */
package com.tm.config2;

import android.util.Base64;

import com.sdk.core.PersonalizationListener;
import com.tm.concurrent.TaskExecutor;
import com.tm.consent.DataCodec;
import com.tm.consent.SdkLogger;
import com.tm.message.UploadClient;
import com.tm.message.UploadListenerAdapter;
import com.tm.message.UploadParams;
import com.tm.message.UploadParams.LandingZone;
import com.tm.message.UploadParams.MessageType;
import com.tm.message.UploadStatus;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.TelephonyMonitor;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.DeviceIdentity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class PersonalizationManager
{
	/**
	 * Modes in load order; findMode returns the first match, so a second mode of the same type is
	 * shadowed, while removeModes drops them all.
	 */
	private final List<PersonalizationMode> modes = new ArrayList<>();

	public PersonalizationMode findMode(PersonalizationMode.ModeType type)
	{
		for(PersonalizationMode mode : modes)
		{
			if(mode.type == type)
				return mode;
		}

		return null;
	}

	/**
	 * Does nothing when no mode of that type is loaded; state and flag change at once, but
	 * removal, saving and notifying wait for the upload callback.
	 */
	private void applyMode(PersonalizationMode.ModeType type, PersonalizationMode.ModeState state, boolean regenerate, PersonalizationListener listener)
	{
		PersonalizationMode mode = findMode(type);

		if(mode != null)
		{
			mode.state = state;
			mode.resEnabled = regenerate;

			sendConfigUpdate(mode, listener);
		}
	}

	private void removeModes(PersonalizationMode.ModeType type)
	{
		// The iterator's remove lets the list shrink while it is walked; removing inside a
		// for-each would throw ConcurrentModificationException.
		Iterator<PersonalizationMode> it = modes.iterator();
		while(it.hasNext()){

			PersonalizationMode f = it.next();
			if(f.type == type)
				it.remove();
		}
	}

	private void persistModes()
	{
		try
		{
			JSONArray modesJson = new JSONArray();
			for(PersonalizationMode mode : modes)
			{
				modesJson.put(mode.toJson());
			}

			// XOR 'encrypt'
			byte[] modeBytes = modesJson.toString().getBytes();
			// loadModes undoes this with the same call and key, so the two must stay matched or
			// stored modes become unreadable.
			DataCodec.xorBytes(modeBytes, 0, modeBytes.length, -8526607216885045059L);

			AppPrefs.setAnonModes(Base64.encodeToString(modeBytes, Base64.NO_WRAP));
		}
		catch(Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	public void loadModes()
	{
		try
		{
			String modesValue = AppPrefs.getAnonModes();
			// Nothing stored leaves the current list untouched.
			if(modesValue == null || modesValue.length() == 0)
			{
				return;
			}

			byte[] enc = Base64.decode(modesValue.getBytes(), Base64.NO_WRAP);

			// XOR 'un-encrypt'
			DataCodec.xorBytes(enc, 0, enc.length, -8526607216885045059L);

			String modeStr = new String(enc);
			// Decoding or parsing errors are thrown before the list is cleared, so a bad stored
			// value keeps the modes already in memory.
			JSONArray jsonArray = new JSONArray(modeStr);

			// load the modes
			modes.clear();
			if (jsonArray.length() > 0)
			{
				for (int i = 0; i < jsonArray.length(); i++)
				{
					// Entries of an unknown type come back null and are skipped; an entry that is
					// not an object throws and leaves only the modes added so far.
					PersonalizationMode mode = ModeFactory.fromJson(jsonArray.getJSONObject(i));
					if (mode != null)
					{
						modes.add(mode);
					}
				}
			}
		}
		catch(Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	public boolean hasMode(PersonalizationMode.ModeType type){
		return findMode(type) != null;
	}

	public void appendState(StringBuilder sb)
	{
		sb.append("dAM{");

		// With no modes the block reports OFF_MANUAL's ordinal, giving dAM{state{0}}; otherwise
		// each mode is labelled by its index, as in dAM{e0{v{3}...}e1{...}}.
		if(!modes.isEmpty())
		{
			for (int i = 0; i < modes.size(); i++){
				sb.append("e");
				sb.append(i);
				sb.append(modes.get(i).describe());
			}
		}
		else
		{
			sb.append("state{");
			sb.append( PersonalizationMode.ModeState.OFF_MANUAL.ordinal());
			sb.append("}");
		}
		sb.append("}");
	}

	private void sendConfigUpdate(final PersonalizationMode mode, final PersonalizationListener listener)
	{
		UploadListenerAdapter upLoadListener = new UploadListenerAdapter()
		{
			@Override
			public void onUploadStarted(UploadStatus status)
			{
				// Removal, saving and listener callbacks all run from here, so they happen only if
				// the upload reports that it started.
				applyModeChange(listener,mode);
			}
		};
		StringBuilder sb = new StringBuilder(50000);

		TelephonyMonitor session = NetPerformMonitor.getSession();
		// The body is the session's debug info, or empty when there is no session.
		if(session != null)
			session.appendDebugInfo(sb);

		// The message type is the inverse of the mode: switching personalization on sends
		// ANONYMISATION_OFF, switching it off sends ANONYMISATION_ON.
		UploadParams settings = new UploadParams(upLoadListener)
				.setMessageType(anonymisationFor(mode.state))
				.setMessageBody(sb.toString())
				.setDumpToDBOnTransmissionCanNotStart(true)
				.setServiceId(102)
				.setLandingZone(LandingZone.DEFAULT);

		UploadClient.startUpload(settings);

	}

	private void applyModeChange(PersonalizationListener  listener, PersonalizationMode mode)
	{
		if(mode.pendingData != null && mode.pendingData.length() > 0)
		{
			mode.pendingData = "";
		}

		if(mode.state == PersonalizationMode.ModeState.OFF_REMOTE ||
			mode.state == PersonalizationMode.ModeState.OFF_MANUAL)
		{
			// resEnabled is the regenerate flag passed to applyMode, so random ids are reset only
			// for a mode switched off with it set, as the second config id does.
			if(mode.resEnabled)
			{
				DeviceIdentity.resetRandomIds();
			}

			// Removes every mode of this type, this one included, so the list saved next no longer
			// holds it.
			removeModes(mode.type);
		}

		persistModes();

		if(listener != null)
			notifyListener(listener, mode);
	}

	private void notifyListener(final PersonalizationListener listener, final PersonalizationMode mode){

		// Callbacks run on the task executor, not on the upload's thread.
		TaskExecutor.getInstance().execute(() ->
		{
			switch(mode.state)
			{
				case ON:
					SdkLogger.Log2.log(SdkLogger.Log2.Category.LIFECYCLE, "Personalization enabled");
					listener.onPersonalizedStarted();
					break;
				case OFF_MANUAL:
				case OFF_REMOTE:
					SdkLogger.Log2.log(SdkLogger.Log2.Category.LIFECYCLE, "Personalization disabled");
					listener.onPersonalizedStopped();
					break;
				case UPDATED:
					SdkLogger.Log2.log(SdkLogger.Log2.Category.LIFECYCLE, "Personalization updated");
					listener.onPersonalizationUpdated();
					break;
			}
		});
	}

	private MessageType anonymisationFor(PersonalizationMode.ModeState state)
	{
		MessageType type;
		switch(state)
		{
			case ON:
				type = MessageType.ANONYMISATION_OFF;
				break;
			case OFF_MANUAL:
			case OFF_REMOTE:
				type = MessageType.ANONYMISATION_ON;
				break;
			case UPDATED:
				type = MessageType.ANONYMISATION_UPDATE;
				break;
			// Any other state is treated like ON.
			default:
				type = MessageType.ANONYMISATION_OFF;
				break;
		}

		return type;
	}

	public void onConfigId(long configId)
	{
		// Only these two ids act, both switching the user-only mode to OFF_REMOTE with no
		// listener; the second also asks for random ids to be reset. Other ids, or a match with no
		// user-only mode loaded, do nothing.
		if(configId == 1992022801L)
		{
			applyMode(PersonalizationMode.ModeType.USER_ONLY, PersonalizationMode.ModeState.OFF_REMOTE, false, null);
		}
		else if(configId == 1992022802L)
		{
			applyMode(PersonalizationMode.ModeType.USER_ONLY, PersonalizationMode.ModeState.OFF_REMOTE, true, null);
		}
	}

	public static boolean isPersonalizationConfig(long configId)
	{
		// Must list the same two ids that onConfigId handles.
		return configId == 1992022801L || configId == 1992022802L;
	}
}
