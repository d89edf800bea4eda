/*
 * Finds streaming servers on the network and launches GameActivity for one of them. Each resume
 * creates a Scanner with this activity as listener plus a Timer; both the scanner's server-found
 * callback and a single delayed timer task post run to the UI thread, which refreshes the status
 * text, connect button and help button from the current server list. Connecting goes through
 * startGame, which may first warn about an outdated server, then stops the scanner and passes the
 * server's address and parameter map as intent extras. When Version.isGearVR is true the screen
 * connects by itself instead of waiting for taps; onPause stops the timer and scanner.
 */
package com.obvatia.vr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.communication.Scanner;
import com.obvatia.communication.ServerHelper;
import com.obvatia.config.PromoCheckListener;
import com.obvatia.config.PromoCheckTask;
import com.obvatia.config.Settings;
import com.obvatia.config.SettingsActivity;
import com.obvatia.config.Version;
import com.mivonor.communication.Server;
import com.mivonor.communication.ServerFoundListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements ServerFoundListener, Runnable, PromoCheckListener
{
    private static final String TAG = "MainActivity";

    private Scanner mScanner;
    private Timer mTimer;
    private Button mConnectButton;
    private TextView mStatusTextView;
    private ProgressBar mProgressBar;
    private ImageView mLogoView;
    private Button mHelpButton;
    private Server mSavedServer;
    private int mServerCount;
    private boolean mPromoCheckRunning;

    /**
     * Also called with a null sender from run and onResume. An empty list only logs; several
     * servers open a chooser unless Version.isGearVR, in which case, as with exactly one, the
     * first listed server is used.
     */
    public void onConnectClick(View sender)
    {
        final List<Server> list = mScanner.getServersList();

        if(list.size() == 0)
        {
            Log.e(TAG, "No wifi server found");
        }
        else if (list.size() > 1 && !Version.isGearVR(this))
        {
            Log.e(TAG, "More than one server found");
            showDialog();
        }
        else
        {
            startGame(list.get(0));
        }
    }

	public void onHelpClick(View v)
	{
		Log.i(TAG, "onHelpClick");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_help_message);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onPremiumClick(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obvatia.premiumvr&referrer=utm_source%3Ddemoversion"));
		startActivity(intent);
	}

    public void onSettingsClick(View sender)
    {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void onServerFound()
    {
        Log.i(TAG, "onServerFound");
    	List<Server> servers = mScanner.getServersList();

    	for (int i = 0; i < servers.size(); i ++)
    	{
    		String code = servers.get(i).getStringValue("promocode");

    		// mPromoCheckRunning lets only one PromoCheckTask run at a time, so among several
    		// servers with codes only the first starts a check; codes are ignored once play is
    		// unlimited.
    		if (code != null && !Settings.hasUnlimitedPlay(this) && !mPromoCheckRunning)
    		{
    			mPromoCheckRunning = true;
    			PromoCheckTask task = new PromoCheckTask(code, this, this);
    			task.execute();
    		}
    	}

        // The scanner callback may arrive off the UI thread, so the view updates are posted to
        // run.
        runOnUiThread(this);
    }

    @Override
    public void run()
    {
        // Skips the refresh once the activity is closing; mScanner is null only before the first
        // resume.
        if (isFinishing() || mScanner == null)
        {
        	return;
        }

        List<Server> servers = mScanner.getServersList();
        int count = servers.size();
        // mServerCount starts at 0, so going from 0 to 1 server vibrates; each change in count, up
        // or down, gives one short vibration.
        if(count != mServerCount)
        {
			Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(1);

            mServerCount = count;
        }

        Resources res = getResources();

        switch (count)
        {
            case 0:
                switchConnectStatus(false);
                mStatusTextView.setText(R.string.no_pc_found);
				mHelpButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                switchConnectStatus(true);
                mStatusTextView.setText(res.getString(R.string.wifi, servers.get(0).getName()));
				mHelpButton.setVisibility(View.GONE);
                // Connects automatically on each refresh that finds servers, without waiting for a
                // tap.
                if (Version.isGearVR(this)) onConnectClick(null);
                break;
            default:
                switchConnectStatus(true);
                mStatusTextView.setText(res.getString(R.string.n_servers_found, count));
				mHelpButton.setVisibility(View.GONE);
                if (Version.isGearVR(this)) onConnectClick(null);
                break;
        }
    }

    @Override
    public void onPromoCheckCompleted(boolean result)
    {
    	// Cleared first so the onServerFound call below may start a new check.
    	mPromoCheckRunning = false;

    	if (result)
    	{
    		// Success is signalled by a one-second pip on the alarm stream at full volume.
    		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    		toneGenerator.startTone(ToneGenerator.TONE_SUP_PIP,1000);
    	}

    	// Re-runs the server pass to refresh the UI with the possibly changed unlimited-play
    	// state.
    	onServerFound();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		String packageName = getPackageName();
		Log.i(TAG, "package name=" + packageName);

        setContentView(R.layout.activity_main);

        mConnectButton = findViewById(R.id.button_connect);
        mStatusTextView = findViewById(R.id.textview_status);
        mProgressBar = findViewById(R.id.progressbar_connect);
        mLogoView = findViewById(R.id.imageview_logo);
        mHelpButton = findViewById(R.id.button_help);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume");

        View premiumButton = findViewById(R.id.button_premium);
        SharedPreferences preferences = Settings.getPreferences(this);

        boolean draw = preferences.getBoolean("draw_success", false);
        boolean promoCode = preferences.getBoolean(Settings.PROMO_CODE_ENABLED, false);
		boolean earlyInstall = preferences.contains(Settings.EARLY_INSTALL);

        // The premium button stays visible only for users without premium, promo code or early
        // install who have had at least one successful draw, which GameActivity records as
        // draw_success.
        if (Version.isPremium(this) || promoCode || earlyInstall || !draw)
            premiumButton.setVisibility(View.GONE);

        // A cancelled java.util.Timer cannot schedule again, and onPause cancels it, so each
        // resume needs a new one before startNewScan schedules on it.
        mTimer = new Timer();
        startNewScan();

		ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		// Only a warning: scanning starts whatever the network type.
		if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
		{
			Toast.makeText(this, R.string.connect_to_wifi, Toast.LENGTH_LONG).show();
		}

        if (Version.isGearVR(this))
        {
        	// Set by GameActivity when its play timer ended the session; finishing here keeps the
        	// app from reconnecting straight away.
        	if (Settings.isDisconnectFromTimer())
        	{
        		finish();
        	}
        	else
        	{
        		// Tries to connect at once; with no servers yet it only logs, and run connects
        		// later once servers appear.
        		onConnectClick(null);
        	}
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.i(TAG, "onPause");
        // mScanner keeps pointing at the stopped scanner until the next resume replaces it.
        mTimer.cancel();
        mScanner.quit();
    }

    private void showOldPCVersionDialog()
    {
        new AlertDialog.Builder(this).setMessage(R.string.please_update_pc).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // mSavedServer is set by now, so startGame skips the warning and starts the game.
                startGame(mSavedServer);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Dismissed without OK: the next connect shows the dialog again.
                mSavedServer = null;
            }
        }).show();
    }

    private void startGame(Server server)
    {
        // Outdated server on a device where Version.isGearVR is false: the first call saves the
        // server and shows the warning, and the call from the dialog's OK finds mSavedServer set
        // and goes on. Version.isGearVR devices get a toast instead of a dialog.
        if (!ServerHelper.isLatestServerVersion(server) && mSavedServer == null && !Version.isGearVR(this))
        {
            mSavedServer = server;
            showOldPCVersionDialog();
        }
        else
        {
            if (!ServerHelper.isLatestServerVersion(server) && Version.isGearVR(this))
            {
                Toast.makeText(this, R.string.please_update_pc, Toast.LENGTH_LONG).show();
            }

            // Cleared so the next outdated server shows the warning again.
            mSavedServer = null;
            mScanner.quit();
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra(GameActivity.EXTRA_SERVER_IP, server.getAddress());
            // GameActivity casts this extra back to HashMap<String, String>, so the map type must
            // match.
            intent.putExtra(GameActivity.EXTRA_SERVER_PARAMS, server.getHashMap());
            startActivity(intent);
        }
    }

    private void startNewScan()
    {
        // Created with this activity as both server-found listener and context.
        mScanner = new Scanner(this, this);
        mScanner.start();

        // Runs once after Scanner.SCAN_DELAY so the status refreshes even if no server is ever
        // found.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "Timer task run");
                runOnUiThread(MainActivity.this);
            }
        }, Scanner.SCAN_DELAY);
    }

    private void showError(String msg)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Error");
        dialogBuilder.setMessage(msg);
        dialogBuilder.show();
    }

    private void switchConnectStatus(boolean found)
    {
    	// Found hides the spinner, shows the logo and enables connect; not found does the reverse.
    	if (found)
        {
    		mProgressBar.setVisibility(View.GONE);
    		mLogoView.setVisibility(View.VISIBLE);
        }
        else
        {
    		mProgressBar.setVisibility(View.VISIBLE);
    		mLogoView.setVisibility(View.GONE);
        }

        mConnectButton.setEnabled(found);
    }

    private void showDialog()
    {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
        builderSingle.setTitle(R.string.select_device_title_text);
        // The scanner whose list fills the chooser; a resume replaces mScanner with a new one.
        final Scanner scanner = mScanner;

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.select_dialog_singlechoice);

        Resources res = getResources();

        // With no scanner the chooser opens empty.
        if(scanner != null)
        {
            List<Server> servers = scanner.getServersList();

            for(int i=0; i<servers.size(); ++i)
            {
                // Added in list order, so a tapped position indexes the same list.
                arrayAdapter.add(res.getString(R.string.wifi, servers.get(i).getName()));
            }
        }

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Re-read at tap time from the scanner captured above; the tapped position assumes
                // the list order has not changed since the chooser opened.
                final List<Server> list = scanner.getServersList();
                if(list.size() == 0)
                {
                    Log.e(TAG, "No wifi server found");
                }
                else
                {
                    if (list.size() > 1)
                    {
                        Log.e(TAG, "More than one server found");
                    }
                    // Goes through startGame, so the outdated-server warning still applies.
                    startGame(list.get(which));
                }
            }
        });

        builderSingle.show();
    }
}
