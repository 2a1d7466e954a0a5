/*
 * Holds the guide's whole content model in memory and stores it as one gzip-compressed,
 * Java-serialized object in the app's cache. addDatabase reads a UTF-8 SQL script from a stream
 * and runs it into a temporary SQLite database. It then reads the tables in a fixed order into
 * object lists, loading parent rows before the per-language and child rows, which are attached to
 * their parents by id lookup. The temporary SQLite file is then deleted. save writes the object
 * graph and open reads it back, giving null on any failure; per-language dictionaries are added
 * separately with addDictionary and read with getText.
 */
package com.ixviria.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Java serialization writes every object reachable from these fields, so each model type held here
 * must be serializable too, or save throws.
 */
public class Database implements Serializable 
{
    private List<Exhibition> exhibitions;
    private List<Information> informations;
    private List<Language> languages;

    private List<Music> musics;
    private List<Maps> maps;
    private List<PageType> pages;
    /**
     * Holds the same Piece objects that sit inside the exhibitions, not copies; a single
     * writeObject keeps shared references shared, so after open the identity checks in
     * getExhibition(Piece) still work.
     */
    private List<Piece> mainPieces;
    private List<MainPageMenuInfo> visiblePagesMenuInfos;
    
    /**
     * Maps a language id to a key-to-text dictionary; stays null until addDictionary is first
     * called, and addDatabase never touches it.
     */
    private Map<Integer, Map<String, String>> texts;

    /**
     * Any Throwable, such as a missing file, corrupt gzip data or a class that no longer matches,
     * yields null, so callers must treat null as "no stored database".
     */
    public static Database open(Context context) 
    {
        Database database = null;
        try
        {
            // The stream chain is the reverse of the one in save: file, gzip, buffer, then object
            // stream.
            ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(getDatabaseFile(context)))));
            try
            {
                database = (Database) is.readObject();
            }
            finally
            {
                is.close();
            }
        }
        catch(Throwable e)
        {
            database = null;
        }
        
        return database;
    }

    /**
     * The whole script is read into memory before any SQL runs; every list field is rebuilt from
     * scratch, while the texts dictionaries are kept.
     */
    public void addDatabase(Context context, InputStream requestStream) throws Exception
    {
        StringBuffer sb = new StringBuffer();

        Reader is = new InputStreamReader(new BufferedInputStream(requestStream),"UTF-8");
        int ch = is.read();
        while(ch != -1)
        {
            sb.append((char) ch);
            ch = is.read();
        }
        
        SQLiteDatabase db = context.openOrCreateDatabase("audioguide.db", Context.MODE_PRIVATE, null);
        // All statements run in one transaction that is marked successful even when some of them
        // throw, so every statement that succeeded is committed together.
        db.beginTransaction();
        
        // statements are separated by a "\n|#|" marker; failing statements are skipped
        String[] queries = sb.toString().split("\n\\|\\#\\|");
        // For example, the text "A\n|#|B" splits into "A" and "B"; the regex escapes both "|"
        // characters and the "#".
        for(String query : queries)
        {
            try { db.execSQL(query); } catch(Throwable e) { }
        }
        
        // setTransactionSuccessful must come before endTransaction, otherwise endTransaction rolls
        // everything back.
        db.setTransactionSuccessful();
        db.endTransaction();
        
        // languages
        languages = new ArrayList<Language>();
        Cursor cursor = db.query("languages", new String[]{"id", "title", "download_title"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            languages.add(new Language(cursor.getInt(0), getString(cursor, 1), getString(cursor, 2)));
        }
        cursor.close();
            
        // exhibitions
        exhibitions = new ArrayList<Exhibition>();
        // Exhibitions must be loaded before the exhibition language and item tables, because those
        // rows find their parent by searching this list.
        cursor = db.query("exhibitions", new String[]{"id"}, null, null, null, null, null);
        while(cursor.moveToNext()) exhibitions.add(new Exhibition(cursor.getInt(0)));
        cursor.close();

        // exhibitions language
        cursor = db.query("exhibitions_languages", new String[]{"exhibition_id", "language_id", "title", "text", "audio_file"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            Exhibition exhibition = getExhibition(cursor.getInt(0));
            // Rows that reference an exhibition id not in the list are dropped without error.
            if(exhibition != null) exhibition.setTexts(cursor.getInt(1), getString(cursor, 2), getString(cursor, 3), getString(cursor, 4));
        }
        cursor.close();

        // pieces
        cursor = db.query("exhibition_items", new String[]{"id", "exhibition_id", "default_image_id"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            Exhibition exhibition = getExhibition(cursor.getInt(1));
            // A piece whose exhibition is missing is not stored anywhere, so every later getPiece
            // lookup for its id returns null.
            if(exhibition != null) exhibition.addPiece(new Piece(cursor.getInt(0), cursor.getInt(2)));
        }
        cursor.close();
        
        // pieces images
        cursor = db.query("exhibition_items_images", new String[]{"exhibition_item_id", "image_id"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            // getPiece searches every exhibition's piece list for each row, so the pieces must
            // already be attached at this point.
            Piece piece = getPiece(cursor.getInt(0));
            if(piece != null) piece.addImage(cursor.getInt(1));
        }
        cursor.close();

        // pieces languages
        cursor = db.query("exhibition_items_languages", new String[]{"exhibition_item_id", "language_id", "title", "author", "date", "text", "audio_file"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            Piece piece = getPiece(cursor.getInt(0));
            if(piece != null) 
                piece.setTexts(cursor.getInt(1), 
                    getString(cursor, 2), 
                    getString(cursor, 3), 
                    getString(cursor, 4), 
                    getString(cursor, 5), 
                    getString(cursor, 6));
        }
        cursor.close();
        
        // informations
        informations = new ArrayList<Information>();
        cursor = db.query("informations", new String[]{"id"}, null, null, null, null, null);
        while(cursor.moveToNext()) informations.add(new Information(cursor.getInt(0)));
        cursor.close();
        
        // informations language
        cursor = db.query("informations_languages", new String[]{"info_id", "language_id", "title", "description", "text"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            Information information = getInformation(cursor.getInt(0));
            if(information != null) information.setTexts(cursor.getInt(1), getString(cursor, 2), getString(cursor, 3), getString(cursor, 4));
        }
        cursor.close();
        
        // music
        musics = new ArrayList<Music>();
        cursor = db.query("musics", new String[]{"id", "audio_file"}, null, null, null, null, null);
        while(cursor.moveToNext()) musics.add(new Music(cursor.getInt(0), getString(cursor, 1)));
        cursor.close();

        // music languages
        cursor = db.query("musics_languages", new String[]{"music_id", "language_id", "title"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            Music music = getMusic(cursor.getInt(0));
            if(music != null) music.setTexts(cursor.getInt(1), getString(cursor, 2));
        }
        cursor.close();
        
        // maps
        maps = new ArrayList<Maps>();
        cursor = db.query("maps", new String[]{"id"}, null, null, null, null, null);
        while(cursor.moveToNext()) maps.add(new Maps(cursor.getInt(0)));
        cursor.close();
        
        // maps language
        cursor = db.query("maps_languages", new String[]{"map_id", "language_id", "title"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            Maps map = getMap(cursor.getInt(0));
            if(map != null) map.setTexts(cursor.getInt(1), getString(cursor, 2));
        }
        cursor.close();
        
        // maps pois
        cursor = db.query("maps_pois", new String[]{"map_id", "title", "type", "type_item_id", "coord_x", "coord_y"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            Maps map = getMap(cursor.getInt(0));
            // The arguments are title, type, type item id, x and y; getMapPoi later matches on the
            // type item id.
            if(map != null) map.addPoi(getString(cursor, 1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
        }
        cursor.close();
        
        // page_types
        pages = new ArrayList<PageType>();
        cursor = db.query("page_types", new String[]{"id", "title"}, null, null, null, null, null);
        while(cursor.moveToNext()) pages.add(new PageType(cursor.getInt(0), getString(cursor, 1)));
        cursor.close();
        
        // page_types language
        cursor = db.query("page_types_languages", new String[]{"page_id", "language_id", "title"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            PageType page = getPage(cursor.getInt(0));
            if(page != null) page.setTexts(cursor.getInt(1), getString(cursor, 2));
        }
        cursor.close();

        // main page menu infos
        visiblePagesMenuInfos = new ArrayList<MainPageMenuInfo>();
        // Menu rows are stored as they come, without being checked against the loaded pages or
        // informations.
        cursor = db.query("mainpage_menu", new String[]{"page_id", "info_id"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            visiblePagesMenuInfos.add(new MainPageMenuInfo(cursor.getInt(0), cursor.getInt(1)));
        }
        cursor.close();
        
        // main page items
        mainPieces = new ArrayList<Piece>();
        cursor = db.query("mainpage_items", new String[]{"id", "item_id", "item_type"}, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            // Main page entries are resolved only as pieces; an item_id that matches no loaded
            // piece is skipped.
            Piece piece = getPiece(cursor.getInt(1));
            if(piece != null) mainPieces.add(piece);
        }
        cursor.close();
        
        // The SQLite file is only a staging area: after deletion the data lives only in these
        // lists, so save must be called to keep it.
        db.close();   
        context.deleteDatabase("audioguide.db");
    }
    
    /**
     * Both SQL NULL and the empty string come back as null, so the model getters return null for
     * either one.
     */
    private static final String getString(Cursor cursor, int column)
    {
        String text = cursor.getString(column);
        return (text != null && text.length() > 0) ? text : null;
    }

    /**
     * Linear search; if ids repeat, the first match in list order wins.
     */
    private Exhibition getExhibition(int id)
    {
        for(Exhibition exhibition : exhibitions)
        {
            if(exhibition.getId() == id) return exhibition;
        }
        return null;
    } 

    public Piece getPiece(int id)
    {
        for(Exhibition exhibition : exhibitions)
        {
            for(Piece piece : exhibition.getPieces())
            {
                if(piece.getId() == id) return piece;
            }
        }
        return null;
    } 

    public Information getInformation(int id)
    {
        for(Information information : informations)
        {
            if(information.getId() == id) return information;
        }
        return null;
    }

    private Music getMusic(int id)
    {
        for(Music music : musics)
        {
            if(music.getId() == id) return music;
        }
        return null;
    }

    private Maps getMap(int id)
    {
        for(Maps map : maps)
        {
            if(map.getId() == id) return map;
        }
        return null;
    }

    public PageType getPage(int id)
    {
        for(PageType page : pages)
        {
            if(page.getId() == id) return page;
        }
        return null;
    }

    /**
     * Returns the first point, in map order and then point order, whose type item id equals the
     * argument.
     */
    public Maps.Poi getMapPoi(int piece)
    {
        for(Maps map : getMaps())
        {
            for(Maps.Poi poi : map.getPois())
            {
                if(poi.getTypeItemId() == piece) return poi;
            }
        }
        return null;
    }
    
    /**
     * Replaces any dictionary already stored for the same language; the map passed in is stored as
     * given.
     */
    public void addDictionary(int language, Map<String,String> dictionary)
    {
        if(texts == null) texts = new HashMap<Integer, Map<String, String>>();
        texts.put(language, dictionary);
    }

    /**
     * Overwrites the same cache file that open reads; any I/O or serialization exception reaches
     * the caller, and the stream is closed either way.
     */
    public void save(Context context) throws Exception
    {
        ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(getDatabaseFile(context)))));
        try
        {
            os.writeObject(this);
        }
        finally
        {
            os.close();
        }
    }

    public List<Exhibition> getExhibitions() { return exhibitions; }
    public List<Information> getInformations() { return informations; }
    public List<Music> getMusics() { return musics; }
    public List<Maps> getMaps() { return maps; }
    public List<PageType> getPages() { return pages; }
    public List<Piece> getMainPagePieces() { return mainPieces; }
    public List<MainPageMenuInfo> getMainPageMenuInfos() { return visiblePagesMenuInfos; }
    
    /**
     * Compares with ==, so it finds only Piece objects that belong to this Database instance.
     */
    public Exhibition getExhibition(Piece piece) 
    { 
        for(Exhibition exhibition : exhibitions)
        {
            for(Piece ipiece : exhibition.getPieces())
            {
                if(piece == ipiece) return exhibition;
            }
        }
        return null; 
    } 
    
    /**
     * Returns null when no dictionary was ever added, when the language has none, or when the key
     * is absent.
     */
    public String getText(int language, String key)
    {
        Map<String, String> dictionary = texts != null ? texts.get(language) : null;
        return dictionary != null ? dictionary.get(key) : null;
    }

    // the serialized database is kept in the app's private cache
    private static File getDatabaseFile(Context context)
    {
        return new File(context.getCacheDir(), ".database");
    }

    public static File getFile(Context context, String path)
    {
        File cache = null;

        // external cache dir looked up reflectively, falls back to the internal cache
        try { cache = (File)Context.class.getMethod("getExternalCacheDir").invoke(context); } 
        catch(Throwable e) { }

        // getExternalCacheDir itself returns null when external storage is unavailable, and this
        // check covers that case as well as a failed reflective call.
        if(cache == null) cache = context.getCacheDir();

        return new File(cache, path);
    }
}
