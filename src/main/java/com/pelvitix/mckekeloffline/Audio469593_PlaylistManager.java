package com.pelvitix.mckekeloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469593_PlaylistManager extends IntentService 
{
	//Accions que pot ser cridat a fer aquest servei
    //==============================================
    public static final String ACTION_LOAD = "com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.action.SAVE";
    
    //Altres estats com en cancel.lacio de la càrrega o l'expansió.

    private static final String ACTION_CANCEL = "com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.action.CANCEL";
    
    //Definicions de noms de paràmetres per Intents i Bundles
    //=======================================================
    public static final String EXTRA_FILENAME = "com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.mckekeloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.mckekeloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.pelvitix.mckekeloffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.PLAYLIST_ID";
    
    
   //Definicions de les preferències
    //===============================
    protected static final String SHARED_PREFERENCE_STATUS = "STATUS";

    /**
     * Evaluated in int arithmetic as 86,400,000 ms. That is below the int limit, so it does not
     * overflow before being widened to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 *60 *60 * 1000;//24 hores (en millisegons).
    
    //Estats possibles de la play-list
    
    //localment: si les operacions estan en curs sobre la propia instància local del servei.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;//per defecte es desconegut
    
    //Tasques que es realitzen en aquest servei:

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared by every caller in the
     * process. It is replaced only by a successful load or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;//Playlist actual de l'usuari que s'ha carregat del disc, objecte compartit.
    
    private LocalBroadcastManager broadcastManager;

    //Accions, paràmetres i status que el nostre servei envia com a broadcast
    //======================================================================
    
    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =  getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =  getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";    

    static Intent createLoadIntent(Context context, String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469593_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables expiry in loadPlaylist, so loads started through this helper
        // never come back STALE. The 24-hour default applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//Per defecte, sense expirar
        return intent;
    }
    
	public Audio469593_PlaylistManager() 
	{
		//Això és requerit per IntentService en el constructor
        super("Audio469593_PlaylistManager");
	}
	
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) 
    {
    	Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) 
        {
            try 
            {
            	// The time is taken before load(), so the time spent opening the file does not
            	// count towards the playlist's age.
            	long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) 
                {
                	long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise a negative age counts as
                    // stale. For example, with the 86,400,000 ms default, a file stamped 25 hours
                    // ago has an age of 90,000,000 and is marked STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) 
                    {
                        // If getPlaylist() throws, the IOException branch sets ERROR_LOADING and the
                        // playlist is not reported as loaded.
                        result = loader.getPlaylist(this);
                        //Hem carregat una nova play-list fresca, així que ens asegurem que la marquem amb l'estat FRESH;
                        //no importa el seu estat anterior;
                        setStatus(PlaylistStatus.FRESH);
                        //Ara hem de notificar a AudioService que tenim una nova play-list:
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.STALE);
                    }
                    
                }
            }
            catch(FileNotFoundException exception) 
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException exception) 
            {
            	exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) 
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name and MODE_PRIVATE must match saveStatus. Otherwise readers
        // would never see the status the service writes.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCE_STATUS)) 
        {
        	// valueOf throws IllegalArgumentException if the stored name is not a current
        	// PlaylistStatus constant. Renaming a constant breaks reads of status values already
        	// stored.
        	result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static public String getPackagePrefix() 
    {
		return "com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.";
	}
    
    //Marca una play-list com a actualment carregada en memòria; la playlist actual és compartida per tota
    //l'aplicació
    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }
    
    //===========================================================================================================
    //Desa la play-list en el fitxer que se li passa com a paràmetre.
    //===========================================================================================================
    private void savePlaylist(Playlist playlist, String filename) 
    {
        // A null playlist, a null filename or an empty filename all skip saving and end in
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) 
        {
        	setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
            	return;
            }
            try
            {
				loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	            return;
			} 
            catch (IOException e) 
            {
				e.printStackTrace();
			}            
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) 
    {
        this.status = status;
        //Desem l'estat de la playlist als shared preferences privats del servei.
        saveStatus(SHARED_PREFERENCE_STATUS, status);
    }
    
    //Notificar a qualsebol broadcast receiver registrats amb un local broadcast manager
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);        
    }
    
    private void saveStatus(String sharedPreference, PlaylistStatus status) 
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) 
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) 
            {
                editor.putString(sharedPreference, status.name());
                // commit() writes synchronously, so once setStatus returns, the static is...
                // helpers already read the new value.
                editor.commit();
            }
        }
    }
    
    //A tots el que tinguin registrat un broadcast receiver, indiquem quin error hem tingut.
    private void broadcastError(String filename, String playlistId) 
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * running service. After the process dies they keep reporting the last status that was
     * written, LOADING included.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    //======================================
    //Mètodes de cicle de vida del servei
    //======================================
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
        // IntentService guarantees this by calling onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }    
    
    @Override
    public void onDestroy() 
    {
        //Quan es destrueix el servei, cancel·lem les tasques en curs (la càrrega no, si s'està desant).
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) 
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) 
        {
            expander.cancel();
        }
        super.onDestroy();
    }    
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null) 
    	{
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) 
    		{
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Without the extra, playlists older than 24 hours are rejected as STALE.
    			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    			if (filename != null && !"".equals(filename))
    			{
    				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
    				// Cancellation wins over the result: even a playlist that was read is reported
    				// as CANCELLED_LOADING. The shared current playlist and the LOADED broadcast
    				// are then skipped.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
    				{
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    				else if (playlist != null) 
    				{//==========================================================================
    					//Informem mitjançant un broadcast intent que hem carregat la playlist
    					if(playlist != null)
    					{
    			            Intent loadIntent = new Intent();
    			            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    			            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			            // The shared playlist is set before the broadcast goes out, so
    			            // receivers that call getCurrentPlaylist see the new one.
    			            currentPlaylist = playlist;
    			            loadIntent.putExtra(EXTRA_FILENAME, filename);
    			            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			            broadcastManager.sendBroadcast(loadIntent);
    			            return;
    					}
    				}
    				else
    				{
    					//=========================================================================
    					Intent dischargedIntent = new Intent();
    					dischargedIntent.setAction(Audio469593_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    					dischargedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// This status is the reason loadPlaylist recorded: NOT_FOUND, STALE or
    					// ERROR_LOADING. If load() reported failure without throwing, the status
    					// is still LOADING.
    					dischargedIntent.putExtra(EXTRA_STATUS, status.name());
    					dischargedIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(dischargedIntent);
    				}
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
            }//end if de ACTION_LOAD
    		else if(ACTION_EXPAND.equals(action))
    		{
    			//===============================
    			//Carregar i Expandir les pistes
    			//===============================
                setStatus(PlaylistStatus.EXPANDING);//Indiquem que estem expandint.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String id = playlist.id;
                    // Each id is passed to getStringArray, so callers must supply all four. The
                    // default 0 is not a valid resource id.
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables the save. A missing filename still lets the
                    // save run, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // cancelled is set only in onStartCommand and never cleared here. Once a
                    // cancel arrives, this instance treats every later expansion as cancelled.
                    if(cancelled)
                    {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				return;
                    }
                    else if(playlist != null)
                    {//Els elements es llegeixen dels arrays de recursos indicats a l'intent.
                    	Resources resources = getResources();
                    	if(resources != null)
                    	{
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null)
                            {
                                String[] filenames = resources.getStringArray(files);                                    
                                String[] titlesStr = resources.getStringArray(titles);
                                String[] descriptionsStr = resources.getStringArray(descriptions);
                                String[] trackTypesArray = resources.getStringArray(trackTypes);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.info = playlist.info;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.image = playlist.image;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                playlistExpander.context = this;
                                expandedPlaylist = playlistExpander
                                        .expand(filenames, titlesStr, descriptionsStr, trackTypesArray)
                                        .build();
                            }
                    	}
                    }
                    // This checks the flag that cancel() sets on the expander. It can be raised
                    // from the main thread while expand() is running.
                    if ((expander != null && expander.isCancelled())) 
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, id);
                    }
                    else if(expandedPlaylist != null)
                    {
                    	setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);                      
    					if(expandedPlaylist != null)
    					{
    			            Intent expandIntent = new Intent();
    			            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    			            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			            // The expanded playlist replaces the shared one before its id is
    			            // broadcast.
    			            currentPlaylist = expandedPlaylist;
    			            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    			            broadcastManager.sendBroadcast(expandIntent);
    					}

                        // The save runs only after the EXPANDED broadcast, so receivers learn of
                        // the expansion before any SAVED or ERROR broadcast.
                        if (saveAfterExpanding) 
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                     else 
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else 
                {//playlist=null...
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
    		}
    		else if (ACTION_SAVE.equals(action)) 
            {
                // savePlaylist sets SAVING again itself. A null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
    		else if (ACTION_CANCEL.equals(action)) 
    		{
    			//La cancel·lació es gestiona a onStartCommand.
    		}
    	}//end if #1
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {//El servei respon a ACTION_CANCEL cancel·lant les tasques en curs i aturant-se.
        // onStartCommand runs on the main thread before the intent is queued. That lets a cancel
        // reach the loader and expander while onHandleIntent is still busy with earlier work.
        if (intent != null) 
        {//L'intent pot ser null si el sistema reinicia el servei.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
                cancelled = true;
                if (loader != null) 
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) 
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by IntentService, and onHandleIntent ignores it when
        // it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
