/*
 * Checks a promo code with the licence server off the UI thread and, when the server accepts it,
 * sets the promo flag in preferences before telling the listener. doInBackground builds a GET URL
 * from the code and the stored user id. Any status other than 200, any first line other than
 * "valid", and any IOException give false. onPostExecute runs on the UI thread and writes the flag
 * only when the result is true.
 */
package com.obvatia.config;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obvatia.vr.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the licence server whether a promo code is valid for this user. The server answers
 * "valid" with HTTP 200; anything else, or no answer, counts as invalid.
 */
public class PromoCheckTask extends AsyncTask<Void, Void, Boolean>
{
	private static final String TAG = "PromoCheckTask";

	private final String mCode;
	private final Context mContext;
	private final PromoCheckListener mListener;

	public PromoCheckTask(String code, Context context, PromoCheckListener listener)
	{
		mCode = code;
		// Keeping the application context means the task holds no reference to an activity while
		// the request runs.
		mContext = context.getApplicationContext();
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		HttpURLConnection connection = null;
		try
		{
			String url = mContext.getString(R.string.licence_server_url)
					+ "?code=" + URLEncoder.encode(mCode, "UTF-8")
					+ "&user_id=" + URLEncoder.encode(Settings.getUserId(mContext), "UTF-8");
			connection = (HttpURLConnection)new URL(url).openConnection();
			// Each timeout is five seconds, for connecting and for reading; when one expires it
			// raises an IOException, so the check returns false.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return false;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			return "valid".equals(reader.readLine());
		}
		catch (IOException e)
		{
			Log.e(TAG, "Promo code check failed", e);
			return false;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean valid)
	{
		Log.i(TAG, "promo code valid=" + valid);
		if (valid)
		{
			Settings.getPreferences(mContext).edit().putBoolean(Settings.PROMO_CODE_ENABLED, true).apply();
		}
		mListener.onPromoCheckCompleted(valid);
	}
}
