/*
 * Stores presets, playlists and their songs, per-path play counts and named search URLs in one
 * SQLite file. On construction it checks for an openable musicplayer.sqlite in the app's database
 * folder and, if none is there, copies the bundled asset over it, then opens its own read-write
 * handle. Most methods take a handle from getWritableDatabase or getReadableDatabase, run one
 * query or change, and close it. Playlists are keyed by title, and playlistsongs rows point to
 * their playlist through playlisttitle, so renaming and deleting touch both tables.
 */
package com.fenbezo.musicplayer.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.fenbezo.musicplayer.model.Playlist;
import com.fenbezo.musicplayer.model.Attribute;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.util.PlayerState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MusicDatabase extends SQLiteOpenHelper {
	 
	/**
	 * Created by the first getInstance call; later calls return it and ignore their context
	 * argument.
	 */
	private static MusicDatabase instance = null;
	/**
	 * Folder of the database file with a trailing slash, so callers append only the file name.
	 */
	private static String databasePath;
	/**
	 * Handle opened directly by openDatabase, separate from the ones the helper hands out, and
	 * closed in close.
	 */
	private SQLiteDatabase database;
	private Context context;
	
	public static MusicDatabase getInstance(Context context){
		if(instance == null){
			instance = new MusicDatabase(context);
		}
		return instance;
	}
    
	@SuppressLint("SdCardPath")
	public MusicDatabase(Context context){
    	super(context, "musicplayer.sqlite", null, 1);
    	this.context = context;
    	// Takes the parent folder of the path the platform assigns to this name, so the copy and
    	// the direct open both target the file the helper itself uses.
    	databasePath = context.getDatabasePath("musicplayer.sqlite").getParent() + "/";
    	if(database != null){
    		if(database.isOpen()){
    			close();
    		}
    	}
    	// initDatabase must run first, because openDatabase opens an existing file read-write and
    	// cannot create one.
    	initDatabase();
    	openDatabase();
	}

    
       public void initDatabase(){
       	if(!databaseFileExists()){          
       		// Asking the helper for a database creates the database folder and an empty file
       		// (onCreate adds nothing), which the asset copy then overwrites.
       		getReadableDatabase();
       		try {
       			// An IOException from the copy is swallowed, so construction goes on to
       			// openDatabase.
       			copyFromAssets();
       		}catch (IOException e){          
       		}
       	} 
       } 

   	// Copies the bundled database from the assets into the app's database folder.
   	private void copyFromAssets() throws IOException{
   		InputStream inputStream = context.getAssets().open("musicplayer.sqlite");
   		String outputFileName = databasePath + "musicplayer.sqlite";
   		OutputStream outputStream = null;
   		try {
   		outputStream = new FileOutputStream(outputFileName);
   		// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
   		byte[] buffer = new byte[1024];
   		int length;
   		while((length = inputStream.read(buffer))>0){
   	        outputStream.write(buffer, 0, length);
   		} 
   		outputStream.flush();
   		} finally {
   		if(outputStream != null) outputStream.close();    
   		inputStream.close();
   		}
   	} 
    
	public void addPreset(String name){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("presetname",name);
		// No duplicate check, so the same preset name can be stored more than once.
		db.insert("presetlist", null,values);
		db.close();
	}
	
	public boolean removePreset(String name){
		SQLiteDatabase db = this.getWritableDatabase();
		int deleted=db.delete("presetlist", "presetname =?", new String[]{String.valueOf(name)});
		db.close();
		// True when at least one row with this name was deleted.
		if(deleted != 0) return true;
		return false;
	}

	public ArrayList<String> getPresets(){
		ArrayList<String> list=new ArrayList<String>();
		String selectQuery = "SELECT * FROM presetlist";
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
			while (cursor.moveToNext()){
				// Reads column 0 of each row as the preset name.
				list.add(cursor.getString(0));
			}
			cursor.close();
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return list;	
	}
	
	public boolean createPlaylist(String title){
		SQLiteDatabase readableDb = getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = readableDb.query("playlist",null, "title =?",new String[]{title},null,null, null);
			// An existing playlist with the same title stops the insert and returns false, keeping
			// titles unique through this method.
			if(cursor.moveToFirst()){
				return false;
			}
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("title", title);
			db.insert("playlist", null, values);
			db.close();
		}finally{
			if(cursor != null) cursor.close();
			if(readableDb != null) readableDb.close();
		}
		return true;
	}
	
    public void renamePlaylist(String newName, String name){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues newvalues = new ContentValues();
		newvalues.put("title", newName);
		db.update("playlist", newvalues, "title=?" , new String[]{String.valueOf(name)});
		// Cleared so the second update sets only playlisttitle, moving the playlist's songs to the
		// new name.
		newvalues.clear();
		newvalues .put("playlisttitle",  newName);
		db.update("playlistsongs", newvalues, "playlisttitle=?", new String[]{String.valueOf(name)});
		db.close();
	}
	
	public boolean deletePlaylist(String name){
		SQLiteDatabase db = this.getWritableDatabase();
		String selection1 = "title =?";
		String selection2 = "playlisttitle =?";
		int deletedPlaylists = db.delete("playlist", selection1, new String[]{String.valueOf(name)});
		int deletedSongs = db.delete("playlistsongs", selection2, new String[]{String.valueOf(name)}); 
		db.close();
		// True if either table lost rows, so song rows left under a title with no playlist row
		// still count as a deletion.
		if(deletedPlaylists!=0 || deletedSongs!=0){
		  return true;
		} else{
			return false;
		}
	}
	
	public void clearPlaylistSongs(String name){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("playlistsongs","playlisttitle =?", new String[]{String.valueOf(name)});
		db.close(); 
	}
	
    public void removeSongFromPlaylist(String playlist,String path){
    	SQLiteDatabase db = this.getWritableDatabase();
    	// Removes every row with this path in this playlist, including duplicates.
    	db.delete("playlistsongs","playlisttitle =? AND path=?", new String[]{String.valueOf(playlist), String.valueOf(path)});
    	db.close(); 
    }
    
    public void removeSongByPath(String path){
    	SQLiteDatabase db = this.getWritableDatabase();
    	// Removes the path from all playlists at once.
    	db.delete("playlistsongs","path =?", new String[]{String.valueOf(path)});
    	db.close(); 
    }
	
    public void addSongToPlaylist(String playlist,long id,String title,String artist,String path,String duration,String album,String year,String dateadded,String display_name,String albumid){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("playlisttitle", playlist);
        values.put("songid", id);
        values.put("title", title);
        values.put("artist",artist);
        values.put("path",path);
        values.put("duration",duration);
        values.put("album",album);
        values.put("year",year);
        values.put("dateadded",dateadded);
        values.put("displayname", display_name);
        values.put("albumid",albumid);
        // Nothing prevents the same song being added to a playlist twice.
        db.insert("playlistsongs", null, values);
        db.close();
    }
	
    
	public ArrayList<Object> getPlaylistSongs(String title){
		ArrayList<Object> list =new ArrayList<Object>();
		String selectQuery = "SELECT  * FROM playlistsongs WHERE playlisttitle=?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(title)});
		// A playlist with no songs yields an empty list.
		if (cursor.moveToFirst()) {
		do {
		  // Looks up the value stored for this song's column 13 entry, "0" if none matches.
		  String count="0";
		  // Scans every rating entry; if several keys match, the last match wins.
		  for(int k=0;k<PlayerState.ratings.size();k++){
				if(cursor.getString(13).equals(PlayerState.ratings.get(k).getKey())){
					count=PlayerState.ratings.get(k).getValue();
				}
			}
		  // Columns are read by position, so the column order of playlistsongs in the bundled file
		  // must match these indexes; column 13 feeds both the rating lookup and the Song.
		  Song song=new Song(cursor.getLong(1),cursor.getString(2),cursor.getString(3),cursor.getString(13),cursor.getString(5),false,cursor.getString(4),cursor.getString(8),cursor.getString(10),cursor.getString(12),false,count,cursor.getString(6));
		  list.add(song);
		 } while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}
	
	
	public ArrayList<Object> getPlaylists(){
		ArrayList<Object> list=new ArrayList<Object>();
		Cursor cursor=null;
		SQLiteDatabase db=this.getReadableDatabase();
		try{
			// If the query throws, cursor stays null and an empty list is returned.
			cursor = db.query("playlist", null, null, null, null, null, null);
			}catch(Exception e){
			 e.printStackTrace();
			}
			if(cursor!=null){
			while (cursor.moveToNext()){
				Playlist playlist=new Playlist();
				// Only column 0, the title, is read into each Playlist.
				playlist.setName(cursor.getString(0));
				list.add(playlist);
			 }
		   cursor.close();
		   }	
		return list;
	}
	
	public void openDatabase() {
		// Opens the file by path rather than through the helper; the platform throws if the file
		// is missing.
		database = SQLiteDatabase.openDatabase(databasePath+"musicplayer.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	@Override
	public synchronized void close() {
		// Closes the direct handle first, then whatever the helper holds.
		if (database != null){
			database.close();
		}
		super.close();
	} 
	
	private boolean databaseFileExists(){
    	SQLiteDatabase checkDB = null;
           try {
               String myPath = databasePath+"musicplayer.sqlite";
               File dbfile = new File(myPath);
               // The file counts as present only if it is a regular file that opens read-write;
               // any exception while opening counts as absent.
               if (dbfile.exists() && !dbfile.isDirectory() ){  
                   checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);   
               }
           } catch (Exception e) {
           } 
           // The probe handle is closed right away; only whether the open worked is returned.
           if (checkDB != null) {
        	   checkDB.close();
           }
           return checkDB != null;
	} 
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	
	public void incrementPlayCount(String path){
		String selectQuery = "SELECT  count FROM mostplayedsong WHERE path=?";
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();   
		Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(path)});
		int count=0;
		// With no row for the path, count goes from 0 to 1 but the update matches nothing, so a
		// path must first be inserted with addMostPlayed for counts to persist; a stored 3 becomes
		// 4.
		if(cursor.moveToFirst()){
			count=cursor.getInt(0);
		}
		cursor.close();
		count=count+1;
		cv.put("count",count);
		db.update("mostplayedsong", cv, "path=?", new String[]{String.valueOf(path)});
		db.close();
	}
	
	public void addMostPlayed(String path,int count){
		SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("count",count);
        db.insert("mostplayedsong",null,cv);
	    db.close();
	}
	
	public ArrayList<String> getMostPlayedPaths(){
       	ArrayList<String> recent=new ArrayList<String>();
       	SQLiteDatabase db = this.getWritableDatabase();
    	// Selects paths whose stored count compares greater than 3, the set treated as most
    	// played.
    	String selectQuery = "SELECT  path FROM mostplayedsong WHERE count>'3'";
    	Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
               recent.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();  
        db.close();
		return recent;
    }
	
	public boolean hasPlayCount(String path){
		SQLiteDatabase readableDb = getReadableDatabase();
		Cursor cursor = readableDb.query("mostplayedsong",null, "path =?",new String[]{ path },null,null, null );
		// Any row for the path counts, whatever its count value.
		if(cursor.moveToFirst()){
			cursor.close();
			return true;
		}
		cursor.close();
	    return false;
	}

	public boolean addSearchBy(Context context,String name,String url){
		Toast toast;
		boolean flag=false;
		// A duplicate name shows a toast and returns false without inserting; the context is used
		// only for toasts.
		if(searchByExists(name)){
			toast = Toast.makeText(context, "Name already exist change name", Toast.LENGTH_SHORT);
			toast.show();
		}else{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("url",url);
		db.insert("searchby", null, values);
		db.close();
		toast = Toast.makeText(context, "Url successfully added to searchby list", Toast.LENGTH_SHORT);
		toast.show();
		flag=true;
		}
		return flag;
	}
	
	public void loadSearchBy(ArrayList<Attribute> searchy){
        String selectQuery = "SELECT  * FROM searchby";
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
            
			if (cursor.moveToFirst()) {
	            do {
	            	// Appends to the caller's list without clearing it, reading column 0 as name
	            	// and column 1 as URL, so calling twice duplicates entries.
	            	Attribute attr=new Attribute(cursor.getString(0),cursor.getString(1),false);
	        		searchy.add(attr);
	            } while (cursor.moveToNext());
	        }
			cursor.close();
			
		}catch(SQLiteException e){
			e.printStackTrace();
		}
	}
	
	public void removeSearchBy(String searchbyname){
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes every search entry with this name.
		db.delete("searchby","name =?", new String[]{String.valueOf(searchbyname)});
		db.close();
	}
	
	public boolean searchByExists(String name){
		Cursor cursor = null;
		SQLiteDatabase readableDb = getReadableDatabase();
		boolean flag=false;
		try{
			String selectQuery = "SELECT  * FROM searchby WHERE name=?";
			cursor = readableDb.rawQuery(selectQuery, new String[]{String.valueOf(name)});
            // True if any row has this name; an SQLite error is logged and false is returned.
            if(cursor.moveToFirst()){
            	flag=true;
            }
            
		}catch(SQLiteException e){
			e.printStackTrace();
		}finally{
			if (cursor != null) {
			 cursor.close();
			}
			if (readableDb != null) {
		      readableDb.close();
			}
		}
		return flag;
	}
}
