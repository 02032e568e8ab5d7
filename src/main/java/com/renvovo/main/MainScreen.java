/*
 * Shows a list of sounds named by the sounds_array string resource, plays and stops them through a
 * bound SoundPlayerService, and copies a chosen sound to public external storage so it can be
 * registered in MediaStore as the default alarm, ringtone or notification tone. onCreate loads the
 * banner and interstitial ads, reads the launch count, wires the list and binds the service.
 * Playback calls reach the service only while isBound is true, and mConnection sets that flag. A
 * row tap saves its position and opens the context menu, whose item selects the RingtoneManager
 * type that setAs passes through copySoundToSD to setAlarmOrRingtone. onDestroy saves the
 * incremented launch count, then stops and unbinds the service.
 */
package com.renvovo.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.renvovo.core.list.sounds.R;
import com.renvovo.sounds.core.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainScreen extends Activity 
{
	/**
	 * Set by mConnection once the service connects, and cleared on disconnect or in onDestroy;
	 * every call on nSoundService is guarded by it.
	 */
	private boolean isBound = false;
	
	/**
	 * Position whose icon shows pause, or -1 when none; getView reads it so a recycled row gets
	 * the right image back.
	 */
	private int positionInList  = -1;
	
	/**
	 * Position of the row last tapped through listListener, used when a context menu item carries
	 * no AdapterContextMenuInfo.
	 */
	private int positionInContextMenu = -1;
	
	/**
	 * Static and set in onCreate; the rate dialog and rateus append it to the store rating link.
	 */
	public static String PACKAGE_NAME;
	
	/**
	 * Launch count read from preferences, starting at 1; onDestroy stores it plus one, so the
	 * third launch shows the rate dialog.
	 */
	private int launchNumber = 1;
	
	private SharedPreferences pref;
	
	private SoundPlayerService nSoundService; 
	
	private InterstitialAd interstitial;
	
	private ImageView ringtonesView;
	private ImageView gamesView;
	/**
	 * Icon tapped last; its image is reset to play before each new tap is handled.
	 */
	private ImageView previousView;
	private ListView list_main;
	
	private AdView adView;
	/**
	 * Built once in onCreate and reused for the interstitial and for every banner reload.
	 */
	private AdRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Locks the orientation from a boolean resource: portrait when portrait_only is true,
		// landscape otherwise.
		if (getResources().getBoolean(R.bool.portrait_only)){
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 
		else {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	    
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main_screen);
		
		// Marks the emulator and the id in StringUtils.GALAXY_S4 as test devices; this same
		// request is used for all later ad loads.
		request = new AdRequest.Builder()
	     .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)       // Emulator
	     .addTestDevice(StringUtils.GALAXY_S4)
	     .build();
		
		adView = this.findViewById(R.id.adView);
		adView.loadAd(request);
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.adInterstetialId));
		interstitial.loadAd(request);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		launchNumber = pref.getInt(StringUtils.LAUNCH_NUMBER, 1);
		
		AppBrain.init(this);
		
		// Stored before the rate dialog can be shown, because its yes button appends this name to
		// the store link.
		PACKAGE_NAME = getApplicationContext().getPackageName();
		
		if(launchNumber == 3)
			showRateUs5StarsDialog();
		
		ringtonesView = findViewById(R.id.icon_image_sound);
		ringtonesView.setOnClickListener(ringtonesListener);
		
		gamesView = findViewById(R.id.icon_image_games);
		gamesView.setOnClickListener(gamesListener);
		
		list_main = findViewById(R.id.myList);
		list_main.setAdapter(new ListSoundAdapter(this));
		list_main.setOnItemClickListener(listListener);

		// Lets long presses, and the openContextMenu call in listListener, show context_menu for
		// the rows.
		registerForContextMenu(list_main);
			
		// BIND_AUTO_CREATE creates the service if needed; playback taps do nothing until
		// mConnection reports the connection.
		Intent intentBind = new Intent(this, SoundPlayerService.class);
		bindService(intentBind, mConnection, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Shows the interstitial only if it has finished loading; otherwise the call has no effect,
	 * and nothing here loads it again.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	
	/**
	 * Yes opens the store page built from market_rate_link plus the package name; No only
	 * dismisses the dialog.
	 */
	public void showRateUs5StarsDialog(){
		new AlertDialog.Builder(this)
        .setTitle(R.string.rate_dialog_title)
        .setMessage(R.string.rate_dialog_text)
        .setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	
            	Intent intentMarket = new Intent(Intent.ACTION_VIEW);
                intentMarket.setData(Uri.parse(getResources().getString(R.string.market_rate_link) + PACKAGE_NAME));
                startActivity(intentMarket);
            }}).create().show();
	}	
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }
	
	/**
	 * Maps the chosen item to a RingtoneManager type and its matching public directory, then
	 * returns true; any other item returns the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  
		boolean result = true;
		
		int localPosition;
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		
	    // A long press supplies the row position; without menu info, the position saved by
	    // listListener is used.
	    if (info != null){
	    	localPosition = info.position;
	    }
	    else{
	    	localPosition = positionInContextMenu;
	    }
	    	
	    
	    
	  	if (item.getItemId() == R.id.context_menu_alarm) {
	  		
	  		setAs(localPosition, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
	  		
	  	} 
	  	else if (item.getItemId() == R.id.context_menu_ringtone){
	  		
	  		setAs(localPosition, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
	  		
	  	}
	  	else if (item.getItemId() == R.id.context_menu_notification){
	  		
	  		setAs(localPosition, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);

	  	}
	  	else{
	  		result = super.onContextItemSelected(item);
	  	}
	  	
	  	return result;
	}
	
	/**
	 * Takes raw resource s(position+1) and the title at position in sounds_array, so the two must
	 * stay in the same order: position 0 is s1 with the first title. The file is named title + DOT
	 * + the mp3 extension. Without mounted external storage, only a toast is shown.
	 */
	private void setAs(int position, int type, String dir){
		
		int currentResId = getResources().getIdentifier("s" + (position + 1), "raw", getPackageName());
		
		String currentSoundTitle = getResources().getStringArray(R.array.sounds_array)[position];
		
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			
			File soundFile = copySoundToSD(currentSoundTitle + StringUtils.DOT + StringUtils.FILE_EXT_MP3, currentResId, dir);
			
			// Exactly one of the three flags passed on is true, and it matches the RingtoneManager
			// type. A failed copy (null) registers nothing.
			if (soundFile != null) {
				switch(type){
				
					case RingtoneManager.TYPE_ALARM:
						setAlarmOrRingtone(currentSoundTitle, soundFile, false, true, false, type);
					break;
					case RingtoneManager.TYPE_NOTIFICATION: 
						setAlarmOrRingtone(currentSoundTitle, soundFile, false, false, true, type); 
					break;
					case RingtoneManager.TYPE_RINGTONE: 
						setAlarmOrRingtone(currentSoundTitle, soundFile, true, false, false, type); 
					break;
				}
			}
		}
		else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_as_sdcard_text), Toast.LENGTH_LONG).show();
		}
			
	}
	
	
	/**
	 * Any MediaStore row that already has this file path is deleted before the insert, so
	 * repeating the action for one sound replaces its entry rather than adding a duplicate. The
	 * inserted row then becomes the system default for type. The toast checks isAlarm first, then
	 * isRingtone, and otherwise reports a notification.
	 */
	private void setAlarmOrRingtone(String soundName, File soundFile, boolean isRingtone, boolean isAlarm, boolean isNotification, int type) {
		
		Uri newUri;
		
	    ContentValues values = new ContentValues();
	    
	    values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
	    values.put(MediaStore.MediaColumns.TITLE, soundName);
	    values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
	    values.put(MediaStore.MediaColumns.MIME_TYPE, StringUtils.MIME_TYPE_MP3);
	    values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
	    values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
	    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);

	    // Content URI of the audio table on the volume that holds this path.
	    Uri mUri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
	    
	    getContentResolver().delete(mUri, MediaStore.MediaColumns.DATA + "=?", new String[] { soundFile.getAbsolutePath() });
	     
	    newUri = getContentResolver().insert(mUri, values);

	    RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
	    
	    if (isAlarm)
	    	Toast.makeText(getApplicationContext(), "\"" + soundName + "\"" + getResources().getString(R.string.set_as_alarm_text), Toast.LENGTH_LONG).show();
	    else if(isRingtone)
	    	Toast.makeText(getApplicationContext(), "\"" + soundName + "\"" + getResources().getString(R.string.set_as_ringtone_text), Toast.LENGTH_LONG).show();
	    else
	    	Toast.makeText(getApplicationContext(), "\"" + soundName + "\"" + getResources().getString(R.string.set_as_notification_text), Toast.LENGTH_LONG).show();
	    	
	    
	}
	
	/**
	 * Copies the raw resource resId, opened through an android.resource URI, into the public
	 * directory dir under soundName, overwriting a file of the same name. It reads in 1024-byte
	 * chunks until read returns -1 and writes only the i bytes each read returned; a 2500-byte
	 * sound is written as 1024, 1024 and 452 bytes.
	 */
	private File copySoundToSD(String soundName, int resId, String dir) {

		File path=Environment.getExternalStoragePublicDirectory(dir);
		
		File newSoundFile = new File(path, soundName);

		Uri mUri  = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
		
		ContentResolver contentResolver = getContentResolver();

		AssetFileDescriptor soundFile = null;
		
		try{
			
			soundFile = contentResolver.openAssetFileDescriptor(mUri, "r");
		}
		catch (FileNotFoundException e) 
		{}
		// Creates the public directory if it is missing, before the output stream opens a file
		// inside it.
		path.mkdirs();

		byte[] readData = new byte[1024];
		
		// Closing the input stream also closes the descriptor; both streams close on error too.
		try (FileInputStream fis = soundFile.createInputStream();
				FileOutputStream fos = new FileOutputStream(newSoundFile)) {
			
			int i = fis.read(readData);

			while (i != -1) {
				
				fos.write(readData, 0, i);
				
				i = fis.read(readData);
			}
			
		} catch (IOException io) {
			
			io.printStackTrace();
			
			Toast.makeText(getApplicationContext(), io.getMessage(), Toast.LENGTH_SHORT).show();
			
			// A failed copy returns null, so that no partial file is registered or set as default.
			return null;
		}

		return newSoundFile;
	}
	
	
	/**
	 * A negative launchNumber is stored unchanged. commit writes synchronously, so the count is
	 * saved before the activity is gone. Playback is stopped and the service unbound only while
	 * bound.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		if(launchNumber >= 0)
			launchNumber++;
		
		pref.edit().putInt(StringUtils.LAUNCH_NUMBER, launchNumber).commit();
			
		 if (isBound){
			 nSoundService.stopCommand();
			 unbindService(mConnection);
			 isBound = false;
	     }
	}
	
	/**
	 * Opens market_all_apps_link in whatever app handles ACTION_VIEW; moreApps opens the same
	 * link.
	 */
	private View.OnClickListener ringtonesListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			Intent intentMarket = new Intent(Intent.ACTION_VIEW);
            intentMarket.setData(Uri.parse(getResources().getString(R.string.market_all_apps_link)));
            startActivity(intentMarket);
		}
	};
	
	/**
	 * Same link as games().
	 */
	private View.OnClickListener gamesListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			Intent intentMarket = new Intent(Intent.ACTION_VIEW);
            intentMarket.setData(Uri.parse(getResources().getString(R.string.leadboltads_app_link_1)));
            startActivity(intentMarket);
		}
	};
	
	
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// Bound to the local service: cast the IBinder and get the service instance
			SoundPlayerService.LocalBinder binder = (SoundPlayerService.LocalBinder) service;
			nSoundService = binder.getService();
			isBound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			isBound = false;
		}
	};
	
	/**
	 * Asks before exiting. On yes, an AppBrain interstitial may be shown, but only when the
	 * store_market string equals StringUtils.GOOGLE_PLAY; then the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
                .setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_text)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	if(getResources().getString(R.string.store_market).equals(StringUtils.GOOGLE_PLAY)){
                    		AppBrain.getAds().maybeShowInterstitial(MainScreen.this);
                    	}
                    	
                        MainScreen.this.finish();
                    }}).create().show();
    }
	
	
	/**
	 * Counts play-icon taps across all rows and is never reset, so the interstitial is offered
	 * only when the count equals INTERESTIAL_CONST, the tenth tap by default.
	 */
	private int interestialCounter = 0;
	
	public int INTERESTIAL_CONST = 10;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
    /**
     * Returns true for the three items handled here and defers all others to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean result = true;
    	
        if (item.getItemId() == R.id.more_apps) {
           moreApps();
        } 
        else if (item.getItemId() == R.id.games) {
            games();
         } 
        else if (item.getItemId() == R.id.rateus) {
            rateus();
        } 
        else{
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
	private void games() {
			Intent intentMarket = new Intent(Intent.ACTION_VIEW);
	        intentMarket.setData(Uri.parse(getResources().getString(R.string.leadboltads_app_link_1)));
	        startActivity(intentMarket);
	}
    
    
	private void rateus() {
		
		Intent intentMarket = new Intent(Intent.ACTION_VIEW);
        intentMarket.setData(Uri.parse(getResources().getString(R.string.market_rate_link) + PACKAGE_NAME));
        startActivity(intentMarket);
	}
	
	private void moreApps() {
		Intent openLink = new Intent(Intent.ACTION_VIEW);
 	   
		String link =getResources().getString(R.string.market_all_apps_link);
 	       
		openLink.setData(Uri.parse(link));
 	    	
		startActivity(openLink);
	}
	
	/**
	 * Rows are indices into sounds_array: getItem and getItemId both return the position, and the
	 * count is read from the resource on each call. Because convertView is reused, getView first
	 * resets the image to play and switches it to pause only for positionInList.
	 */
	public class ListSoundAdapter extends BaseAdapter
	{
		Context mContext;
		public final int ICONS_CREATE = getResources().getStringArray(R.array.sounds_array).length;
		
		public ListSoundAdapter(Context c){
			mContext = c;
		} 
		
		public int getCount() {
			return getResources().getStringArray(R.array.sounds_array).length;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
	
		@SuppressLint("InflateParams") 
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater li = getLayoutInflater();
				v = li.inflate(R.layout.icon, null);
			}
			TextView tv = v.findViewById(R.id.icon_title);
			tv.setText(getResources().getStringArray(R.array.sounds_array)[position]);
			ImageView  iv = v.findViewById(R.id.icon_image);
			iv.setImageResource(R.drawable.play64_);
			
			if(positionInList == position){
				iv.setImageResource(R.drawable.pause64_);
			}
			
			// Each tap reloads the banner, counts toward the interstitial and resets the previous
			// icon. If a sound is playing, it is stopped. Tapping the same row again leaves
			// nothing playing, so playing row 2 then tapping row 2 sets -1, while tapping row 5
			// starts row 5 looped with a pause icon. If nothing is playing, the tapped row starts.
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View tappedIcon) {
					
					adView.loadAd(request);
					
					interestialCounter++;
					
					if (interestialCounter == INTERESTIAL_CONST){
						displayInterstitial();
					}
					
					// On the first tap there is no earlier icon, so the tapped icon stands in for
					// it.
					if(previousView == null){
						previousView = (ImageView)tappedIcon;
					}
					
					previousView.setImageResource(R.drawable.play64_);
					
					if (isBound){
						
						if(nSoundService.isMediaPlayerPlaying()){
							
							((ImageView)tappedIcon).setImageResource(R.drawable.play64_);
							
							nSoundService.stopCommand();
							
							if(positionInList == position){
								positionInList = -1;
							}
							else{
								positionInList = position;
								((ImageView)tappedIcon).setImageResource(R.drawable.pause64_);
								nSoundService.playCommand(position, true);
							}
						}
						else{
							
							positionInList = position;
							((ImageView)tappedIcon).setImageResource(R.drawable.pause64_);
							nSoundService.playCommand(position, true);
						}
						
					}
					
					// Remembered so the next tap can reset this icon to play, even when that tap
					// is on another row.
					previousView = (ImageView)tappedIcon;
				}
			});
			
			return v;
		}
	}
	
	/**
	 * Tapping a row outside its icon reloads the banner, saves the position for
	 * onContextItemSelected and opens the set-as menu for that row.
	 */
	private OnItemClickListener listListener = new OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {	
				
				adView.loadAd(request);
				
				positionInContextMenu = position;
				
				openContextMenu(v);
			}
		};
	
}
