/*
 * Loads, expands and saves playlists as queued background work, one intent at a time on the
 * IntentService worker thread, and reports each outcome by broadcast. LOAD reads a file into the
 * shared static playlist if it is young enough. EXPAND rebuilds that playlist with tracks from
 * four string-array resources and can then save it. SAVE writes the playlist to a named file. Each
 * step records a LoadStatus in a field and in private preferences, and a CANCEL caught in
 * onStartCommand sets a flag and cancels the live loader or builder, which the worker checks after
 * its long steps.
 */
package com.obbetro.cak.nun;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284604_PlaylistManager extends IntentService {

	public Audio284604_PlaylistManager() {
		super("Audio284604_PlaylistManager");
	}

	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can mark them
	 * cancelled; volatile lets those threads see the worker's latest assignment. savePlaylist
	 * replaces loader with a saving one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so it outlives this service instance. LOAD and EXPAND replace it only on success,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
			
	/**
	 * broadcastError and the NOT_LOADED broadcast send this value's name, so setStatus must run
	 * before those intents are built.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
					
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND run by this instance also
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns the playlist only when it loaded and is young enough. Otherwise it returns null with
	 * status NOT_FOUND, STALE or ERROR_LOADING. If the loader reports cancelled without throwing,
	 * the status is left as the caller set it; a failure without throwing is ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxage ) {

		Playlist newlist = null;
		
		try {
			loader = new Playlist.PlaylistLoader();
			if( loader != null ) {
				// The clock is read before load, so read time does not add to the age. With the
				// default maxage of 86,400,000 ms, a file stamped two hours earlier has age
				// 7,200,000 and is FRESH; a stamp later than now gives a negative age and is
				// STALE.
				long now = System.currentTimeMillis();
				loader.load( this, filename );				
				if( loader.isCancelled() || loader.isFailed() ) {
					// nothing to read
					if( loader.isFailed() ) {
						setStatus( LoadStatus.ERROR_LOADING );
					}
				} else {	
					long age = now - loader.timestamp;
					// a non-positive maxage accepts a playlist of any age
					if( maxage <= 0 || ( age >= 0 && age <= maxage ) ) {						
						newlist = loader.toPlaylist(this);
						setStatus( LoadStatus.FRESH );
					} else {
						setStatus( LoadStatus.STALE );
					}
				}
			}			
		} catch( FileNotFoundException e ) {
			setStatus( LoadStatus.NOT_FOUND );
		} catch( IOException e ) {
			e.printStackTrace();
			setStatus( LoadStatus.ERROR_LOADING );
		}		
		return newlist;		
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works from any Context even with no service
	 * running. With nothing stored it gives UNKNOWN; a stored name matching no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static LoadStatus readStatus( ContextWrapper contextWrapper ) {		
		LoadStatus loadStatus = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences( "com.obbetro.cak.nun.Audio284604.PlaylistManager", MODE_PRIVATE );
		if( sharedPreferences != null && sharedPreferences.contains( "STATUS" ) )
			loadStatus = LoadStatus.valueOf( sharedPreferences.getString( "STATUS", LoadStatus.UNKNOWN.name() ) ); 
		return loadStatus;		
	}

	static void setCurrentPlaylist( Playlist p ) {		
		currentPlaylist = p;
	}
		
	/**
	 * On a null playlist, a null or empty filename, or an IOException from save, the result is
	 * ERROR_SAVING through broadcastError; otherwise it is SAVED plus a PLAYLIST_SAVED broadcast
	 * carrying the filename.
	 */
	private void savePlaylist( Playlist p, String filename ) {
		
		if( p == null || filename == null || "".equals( filename ) ) {
			setStatus( LoadStatus.ERROR_SAVING );
			broadcastError( filename, null );
		} else {
			// While the status is SAVING, onDestroy leaves the loader alone, so a write in
			// progress is not flagged as cancelled.
			setStatus( LoadStatus.SAVING );
			
			loader = new Playlist.PlaylistLoader( p );		
			if( loader != null ) {
				try {
					loader.save( this, filename );
					
					setStatus( LoadStatus.SAVED );
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.obbetro.cak.nun.Audio284604.PlaylistManager" +
							".broadcast.PLAYLIST_SAVED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra(
						"com.obbetro.cak.nun.PlaylistManager.extra.FILENAME",
						filename );
					sendBroadcast( broadcastIntent );
					
				} catch( IOException e ) {			
					e.printStackTrace();
					setStatus( LoadStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}			
			}
		}
	}
		
	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus( LoadStatus status ) {
		this.status = status;
		SharedPreferences sharedPreferences =
			getSharedPreferences( "com.obbetro.cak.nun.Audio284604.PlaylistManager", MODE_PRIVATE );
    	if( sharedPreferences != null ) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	if( editor != null ) {
	    		editor.putString( "STATUS", status.name() );
	    		editor.commit();
	    	}
	    }				
	}

	/**
	 * Receivers tell NOT_FOUND, ERROR_SAVING, CANCELLED_LOADING and the other failures apart by
	 * the STATUS extra. The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.obbetro.cak.nun.Audio284604.PlaylistManager" +
				".broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra(
			"com.obbetro.cak.nun.PlaylistManager.extra.STATUS",
			status.name() );
		if( filename != null )
			broadcastIntent.putExtra(
				"com.obbetro.cak.nun.PlaylistManager.extra.FILENAME",
				filename );
		if( playlistId != null )
			broadcastIntent.putExtra(
				"com.obbetro.cak.nun.PlaylistManager.extra.PLAYLIST_ID",
				playlistId );
		sendBroadcast( broadcastIntent );		
	}
	
	/**
	 * These helpers compare the persisted status, so they report the last recorded step, not
	 * whether the worker is running right now.
	 */
	static boolean isExpanding( ContextWrapper cw ) {
		return readStatus( cw ) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper cw ) {
		LoadStatus loadStatus = readStatus( cw );
		return ( loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING );		
	}
	
	static boolean isSavingOrExpanding( ContextWrapper cw ) {
		LoadStatus loadStatus = readStatus( cw );
		return ( loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING );		

	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {     	
    	if( this.status != LoadStatus.SAVING ) {
	    	if( loader != null ) {
				if( loader.isLoading() || loader.isSaving() ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
    	}
		if( expander != null ) {
			if( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}    		
    	super.onDestroy();    	
    }
                
	/**
	 * Unknown actions and CANCEL fall through with nothing done here.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		
		Playlist newlist = null;
		
		if( intent != null ) {

			String action = intent.getAction();

			if( "com.obbetro.cak.nun.Audio284604.PlaylistManager.action.LOAD".equals(action) ) {				
			
				setStatus( LoadStatus.LOADING );
			
				String filename = intent.getStringExtra(
						"com.obbetro.cak.nun.PlaylistManager.extra.FILENAME" );

				long maxage = intent.getLongExtra(
						"com.obbetro.cak.nun.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS );
				
				if( filename == null || "".equals( filename ) ) {
					setStatus( LoadStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					newlist = loadPlaylist( filename, maxage );
					
					// Checked after the load, so a cancel that arrived while reading overrides the
					// status loadPlaylist set, and nothing is published even if a playlist was
					// read.
					if( this.cancelled || ( loader != null && loader.isCancelled() ) ||
																( expander != null && expander.isCancelled() ) ) {
						setStatus( LoadStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else {						
						Intent broadcastIntent = new Intent();
						if( newlist != null ) {
							broadcastIntent.setAction( "com.obbetro.cak.nun.Audio284604.PlaylistManager" +
									".broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );		
							currentPlaylist = newlist;
						} else {
							broadcastIntent.setAction( "com.obbetro.cak.nun.Audio284604.PlaylistManager" +
									".broadcast.PLAYLIST_NOT_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra(
									"com.obbetro.cak.nun.PlaylistManager.extra.STATUS",
									status.name() );
						}
						broadcastIntent.putExtra(
									"com.obbetro.cak.nun.PlaylistManager.extra.FILENAME",
									filename );
						sendBroadcast( broadcastIntent ); 
					}
				}
			} else if( "com.obbetro.cak.nun.Audio284604.PlaylistManager.action.EXPAND".equals(action) ) {
			
				// Expand the current playlist from the given resource arrays
				
				setStatus( LoadStatus.EXPANDING );
				
				String savedPlaylistId = null;
				
				// This local hides the static field of the same name, which is why the success
				// path assigns through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if( currentPlaylist != null ) {
					savedPlaylistId = currentPlaylist.id;
										
					// Each missing id defaults to 0. All four must name string-array resources for
					// getStringArray to return them.
					int playlistFilesId = intent.getIntExtra(
							"com.obbetro.cak.nun.PlaylistManager.extra.FILES_RES_ID",
							0 );

					int playlistTitlesId = intent.getIntExtra(
							"com.obbetro.cak.nun.PlaylistManager.extra.TITLES_RES_ID",
							0 );

					int playlistDescriptionsId = intent.getIntExtra(
							"com.obbetro.cak.nun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0 );

					int trackTypesId = intent.getIntExtra(
							"com.obbetro.cak.nun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0 );

					String filename = intent.getStringExtra(
							"com.obbetro.cak.nun.PlaylistManager.extra.FILENAME" );

					// An empty filename turns saving off. A null filename still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
							! "".equals( filename )
							&& intent.getBooleanExtra(
									"com.obbetro.cak.nun.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false );
					
					if( this.cancelled ) {
						setStatus( LoadStatus.CANCELLED_EXPANDING );
						broadcastError( null, savedPlaylistId );
						return;
					} else {											
						if( currentPlaylist != null ) {
							Resources r = getResources();		
							if( r != null ) {									
								// The builder goes into the field before the build so a CANCEL can
								// reach it. Id, name, title, description, source and version come
								// from the current playlist; only the tracks come from resources.
								expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.name );
								if( expander != null ) {									
									String[] fileNames = r.getStringArray( playlistFilesId );
									String[] titles = r.getStringArray( playlistTitlesId );									
									String[] descriptions = r.getStringArray( playlistDescriptionsId );
									String[] trackTypes = r.getStringArray( trackTypesId );
																		
									expander.title = currentPlaylist.title;
									expander.description = currentPlaylist.description;
									expander.source = currentPlaylist.source;
									expander.version = currentPlaylist.version;
									newlist = 
										expander.addTracks( fileNames, titles, descriptions, trackTypes ).build();					
								}
							}
						}
					}
	
					// A cancel during the build wins over its result: the built list is dropped
					// and the shared playlist keeps its old value.
					if( ( expander != null && expander.isCancelled() ) ) {
						setStatus( LoadStatus.CANCELLED_EXPANDING );
						broadcastError( null, savedPlaylistId );
					} else {
						if( newlist != null ) {
							setStatus( LoadStatus.EXPANDED );
							
							if( newlist != null ) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( "com.obbetro.cak.nun.Audio284604.PlaylistManager" +
										".broadcast.PLAYLIST_EXPANDED" );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								Audio284604_PlaylistManager.currentPlaylist = newlist;
								broadcastIntent.putExtra(
										"com.obbetro.cak.nun.PlaylistManager.extra.PLAYLIST_ID",
										newlist.id );
								sendBroadcast( broadcastIntent );
							}

							// Runs after PLAYLIST_EXPANDED was sent, so receivers get that before
							// PLAYLIST_SAVED or ERROR.
							if( saveAfterExpanding )
								this.savePlaylist( newlist, filename );
						} else {
							setStatus( LoadStatus.ERROR_EXPANDING );
							broadcastError( null, savedPlaylistId );							
						}
					}
				} else {
					setStatus( LoadStatus.ERROR_EXPANDING );
					broadcastError( null, savedPlaylistId );
				}
			} else if( "com.obbetro.cak.nun.Audio284604.PlaylistManager.action.SAVE".equals(action) ) {
			
				// savePlaylist checks the playlist and filename, so a SAVE with no current
				// playlist ends in ERROR_SAVING.
				setStatus( LoadStatus.SAVING );
				
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(
						"com.obbetro.cak.nun.PlaylistManager.extra.FILENAME" );
			
				this.savePlaylist( p, filename );
			} else if( "com.obbetro.cak.nun.Audio284604.PlaylistManager.action.CANCEL".equals(action) ) {	
				// cancellation is handled in onStartCommand
			}
		}
	} 
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
	 * while another intent is still being handled; super still queues it, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			String action = intent.getAction();
			if( "com.obbetro.cak.nun.Audio284604.PlaylistManager.action.CANCEL".equals(action) ) {
				
				this.cancelled = true;
								
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if( expander != null ) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
