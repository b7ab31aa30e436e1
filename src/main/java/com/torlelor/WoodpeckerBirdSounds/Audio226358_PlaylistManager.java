package com.torlelor.WoodpeckerBirdSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Status is stored in SharedPreferences so other components can read it with getStatus, and
 * results go out as local broadcasts.
 */
public class Audio226358_PlaylistManager
		extends IntentService
{
	// static members
	//// for creating an intent-filter for receiving status broadcasts from this service ////
	public static String getActionPrefix()
	{
		return MM_ACTION_PREFIX;
	}
	private static final String MM_ACTION_PREFIX = "com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager.";
	
	//// for holding the current playlist in a static field ////
	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * Static, so it stays set after this service is destroyed, but only for the life of the
	 * process.
	 */
	private static Playlist currentPlaylist = null;
	
	//// for accessing the current status ////
	static PlaylistStatus getStatus(ContextWrapper aCW)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = aCW.getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
        
		// With no stored status the result is UNKNOWN.
		if ((sp != null) && (sp.contains(KEY_STATUS)))
		{
			String playlistStatus = sp.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant, e.g.
			// after a constant is renamed.
			result = PlaylistStatus.valueOf(playlistStatus);
		}
		return result;
	}
	static boolean isExpanding(ContextWrapper aCW)
	{
		boolean result = false;
		PlaylistStatus currentStatus = getStatus(aCW);
		
		if (currentStatus == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}
	static boolean isLoadingOrExpanding(ContextWrapper aCW)
	{
		boolean result = false;
		PlaylistStatus currentStatus = getStatus(aCW);
		
		if ((currentStatus == PlaylistStatus.LOADING) ||
			(currentStatus == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		
		return result;
	}
	static boolean isSavingOrExpanding(ContextWrapper aCW)
	{
		boolean result = false;
		PlaylistStatus currentStatus = getStatus(aCW);
		
		if ((currentStatus == PlaylistStatus.SAVING) ||
			(currentStatus == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		
		return result;
	}
	
	//// factory methods ////
	static Intent createLoadIntent(Context aContext, String aFilename)
	{
		Intent i = new Intent(ACTION_LOAD, null, aContext, Audio226358_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, aFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist; the one-day default
		// applies only when this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return i;
	}
	
	//// for storing info about the current status in a SharedPreferences object ////
	private static final String PREFS_FILENAME = "com.torlelor.WoodpeckerBirdSounds.Audio226358.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	// instance fields
	// for broadcasting status updates
	private LocalBroadcastManager mBroadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// objects for implementing the loading and expanding operations
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio226358_PlaylistManager()
	{
		// use superclass constructor
		super("Audio226358_PlaylistManager");
	}

	/**
	 * Called when this service is created by Android.
	 */
	@Override
	public void onCreate()
	{
		// call superclass method
		super.onCreate();
		
		// create an object for broadcasting updates about our progress to clients
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when this service is destroyed by Android.
	 */
	@Override
	public void onDestroy()
	{
		// if we are SAVING a playlist, let that happen ...
		if (status != PlaylistStatus.SAVING)
		{
			// but otherwise, cancel loading, if that is what we're doing
			if (loader != null)
			{
				// savePlaylist keeps its saver in this same loader field, so the SAVING check
				// above is what stops a save from being cancelled here.
				if ((loader.loadState == Playlist.PlaylistLoader.LoadState.PENDING) ||
					(loader.loadState == Playlist.PlaylistLoader.LoadState.RUNNING))
				{
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// cancel expanding, if that is what we're doing
		if (expander != null)
		{
			if ((expander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING) ||
				(expander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING))
			{
				expander.cancel();
			}
		}
		// call superclass method
		super.onDestroy();
	}
	
	/**
	 * For handling requests sent via an Intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// if we got an Intent, check its action
		// and if it says CANCEL, try to cancel
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while an earlier intent is still being handled.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// mark this service as cancelled
				cancelled = true;
				// cancel the loader, if the service is loading
				if (loader != null)
				{
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				// cancel the expander, if the service is expanding
				if (expander != null)
				{
					expander.cancel();
				}
				// now stop this service
				this.stopSelf();
			}
		}
		// call superclass method
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * For handling requests sent via an Intent.
     */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// The IntentService class automatically launches a worker background thread to run this method on.
		
		// Bail if for some reason the Intent is null.
		if (intent == null)
		{
			return;
		}
        
		final String action = intent.getAction();
		Playlist playlist = null;
        
		//// Handle an action to load a playlist from internal storage in this thread ////
		//// Extras: filename, maxAge (in milliseconds) ////
        
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			// Load the playlist, _cancelable_ if we get an ACTION_CANCEL Intent
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
			// A missing or empty filename fails early, before any loader is created, and the error
			// broadcast carries no filename.
			if ((filename == null) || ("".equals(filename)))
			{
				// there is no file to load from
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; the branches
			// below broadcast that status.
			playlist = loadPlaylist(filename, maxAge);

			// Broadcast either the loaded playlist, or else the error that occurred
			if ((cancelled) || 
				((loader != null) && (loader.isCancelled())) ||
				((expander != null) && (expander.isCancelled())))
			{
				// If we get here because we cancelled, then we need to make sure not to continue
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				broadcastPlaylist(filename, playlist, BROADCAST_PLAYLIST_LOADED);
			}
			else
			{
				// Also reached for a STALE file: no playlist is built, and EXTRA_STATUS says why.
				broadcastNotLoaded(filename);
			}
			
			/////////////////////////////////////////////////
			// End of handling the action to load the playlist.
			/////////////////////////////////////////////////
		}
		//// Handle an action to expand the current playlist ////
		//// Extras: ////
		//// - playlistFilesID ////
		//// - playlistTracksID ////
		//// - playlistShortDescriptionsID ////
		//// - playlistTrackTypesID ////
		//// - filename
		//// - saveAfterExpanding ////
		
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// first, package the previous playlist as an expander playlist, if it exists
			Playlist prevPlaylist = Audio226358_PlaylistManager.this.getCurrentPlaylist();
			playlist = null;
			
			if (prevPlaylist == null)
			{
				// there is no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String prevPlaylistId = prevPlaylist.id;
			
			// get parameters and resources from the Intent
			final int playlistFilesID = intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RESOURCE);
			final int playlistTracksID = intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RESOURCE);
			final int playlistShortDescriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RESOURCE);
			final int playlistTrackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RESOURCE); 
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			final boolean doSave = (("".equals(filename) == false) && 
										 (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
			final Resources r = getResources();

			if (cancelled)
			{
				// we got cancelled, so don't continue
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, prevPlaylistId);
			}
			else if (r != null)
			{
				// set up a PlaylistExpander
				expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.className);
				if (expander == null)
				{
					// we couldn't create a PlaylistExpander object, so stop
					playlist = null;
				}
				else
				{
					// getStringArray throws Resources.NotFoundException for NO_RESOURCE (0), so
					// every resource-id extra must be present.
					final String[] playlistFiles = r.getStringArray(playlistFilesID);
					final String[] playlistTracks = r.getStringArray(playlistTracksID);
					final String[] playlistShortDescriptions = r.getStringArray(playlistShortDescriptionsID);
					final String[] playlistTrackTypes = r.getStringArray(playlistTrackTypesID);
					
					// The expander starts from the previous playlist's lists, and expand adds the
					// resource arrays to them.
					expander.fileList = prevPlaylist.fileList;
					expander.descriptionList = prevPlaylist.descriptionList;
					expander.titleList = prevPlaylist.titleList;
					expander.typeList = prevPlaylist.typeList;
					
					// now, "expand" the playlist
					playlist = expander.expand(playlistFiles, playlistTracks, playlistShortDescriptions,
															playlistTrackTypes).build();
				}
			}
			// Cancellation outranks a built playlist: a cancelled expander is reported as
			// cancelled even if build returned a result.
			if ((expander != null) && (expander.isCancelled()))
			{
				// cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, prevPlaylistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// we have an expanded playlist, so hand the previous one to the audio service
				// and broadcast the new one, followed by an optional save operation
				AudioService.onPlaylistExpanded(prevPlaylist);
				broadcastPlaylist(null, playlist, BROADCAST_PLAYLIST_EXPANDED);
				if (doSave)
				{
					// The save runs after the broadcast, so status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				// something went wrong
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, prevPlaylistId);
			}
			
			/////////////////////////////////////////////////////
			// end of handling the action to expand the playlist
			/////////////////////////////////////////////////////
		}
		//// Handle an action to save the current playlist ////
		//// Extras:
		//// - filename ////
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// get the current playlist
			Playlist theCurrentPlaylist = Audio226358_PlaylistManager.this.getCurrentPlaylist();
			
			// save the playlist to the specified file
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(theCurrentPlaylist, filename);
			
			/////////////////////////////////////////////////////
			// end of handling the action to save the playlist
			/////////////////////////////////////////////////////
		}
		//// handle an action to cancel loading or expanding ////
		else if (ACTION_CANCEL.equals(action))
		{
			//// The cancel operation is handled in onStartCommand; it can cancel while
			////   loading or expanding.  Nothing is left to do here.
			
		}
        
		// Fall through and do nothing if no Intent is matched
	}

	// private implementation API
	private Playlist loadPlaylist(String filename,
									long maxAgeMillis)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so load duration is not counted in the age.
				// Example: maxAge 86,400,000 and age 89,999,000 give STALE.
				long currentTime = System.currentTimeMillis(); 
				loader.load(this, filename);
				
				if ((loader.isCancelled()) ||
					(loader.loadState == Playlist.PlaylistLoader.LoadState.FAILED))
				{
					// cancelled or failed: no playlist; a failure is reported as an error
					if (loader.loadState == Playlist.PlaylistLoader.LoadState.FAILED)
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long age = currentTime - loader.timestamp;
					
					// A negative age, from a timestamp later than now, counts as stale. A max age
					// of 0 or less accepts any age.
					if ((maxAgeMillis > 0) && 
						((age < 0) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh playlist is built, handed to AudioService and returned; a
						// stale one returns null.
						result = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must stay before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	private void savePlaylist(Playlist aPlaylist, String filename)
	{
		if ((aPlaylist != null) && 
			(filename != null) && 
			(filename.equals("") == false))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the ERROR_SAVING tail below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				// error -- fall down to setting an ERROR_SAVING status and broadcasting an error
			}
		}
		// something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus aPLS)
	{
		// The field is set first because the broadcast methods read status, not the stored value.
		status = aPLS;
		saveStatus(KEY_STATUS, aPLS);
	}
	private void saveStatus(String key, PlaylistStatus aPLS)
	{
        SharedPreferences sp = getSharedPreferences(PREFS_FILENAME,
                                                    Context.MODE_PRIVATE);
        
        if (sp != null)
        {
            // commit() writes before it returns, so getStatus sees the new status before any
            // broadcast that follows.
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, aPLS.name());
                
                // Commit the edits
                editor.commit();
            }
        }
	}
	private void broadcastPlaylist(String filename, Playlist aPlaylist, String aLoadedOrExpandedAction)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(aLoadedOrExpandedAction);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before the broadcast, so receivers reading
		// getCurrentPlaylist get the new one. aPlaylist must be non-null.
		setCurrentPlaylist(aPlaylist);
		
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
		
		// send the broadcast to local receivers
		mBroadcaster.sendBroadcast(broadcast);
	}
	private void broadcastNotLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can turn this enum name back into a PlaylistStatus with valueOf.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		// send the broadcast to local receivers
		mBroadcaster.sendBroadcast(broadcast);
	}
	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		// send the broadcast to local receivers
		mBroadcaster.sendBroadcast(broadcast);
	}
	private void broadcastError(String filename, String previousPlaylistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		// Filename and playlist id are added only when known; receivers must handle either being
		// absent.
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (previousPlaylistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, previousPlaylistId);
		}

		// send the broadcast to local receivers
		mBroadcaster.sendBroadcast(broadcast);
	}
	
	// constants
	// status broadcasts
	private static final String BROADCAST_PLAYLIST_EXPANDED = MM_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = MM_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = MM_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = MM_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = MM_ACTION_PREFIX + "broadcast.ERROR";
	// load/save operations
	private static final String ACTION_LOAD = MM_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = MM_ACTION_PREFIX + "action.SAVE";
	// expand operations
	private static final String ACTION_EXPAND = MM_ACTION_PREFIX + "action.EXPAND";
	// cancel operations
	private static final String ACTION_CANCEL = MM_ACTION_PREFIX + "action.CANCEL";
	
	// Intent extras 
	// for broadcasts
	private static final String EXTRA_STATUS = "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// for ACTION_EXPAND
	private static final String EXTRA_FILES_RES_ID =
					"com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
					"com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
					"com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
					"com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
					"com.torlelor.WoodpeckerBirdSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// default maximum age for a loaded playlist
	// one day (in milliseconds)
	private static final long DEFAULT_MAX_AGE_MS = 86400000L;
  	
	// other
	private static final int NO_RESOURCE = 0;
}
