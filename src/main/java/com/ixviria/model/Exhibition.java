/*
 * Holds one exhibition's title, text and audio file for each language, keyed by language id, along
 * with its pieces in insertion order. Database fills it through the package-private setters while
 * loading.
 */
package com.ixviria.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Exhibition implements Serializable
{
    private int     id;
    private Map<Integer,String>         title;
    private Map<Integer,String>         text;
    private Map<Integer,String>         audioFile;
    private List<Piece>                 pieces;
    
    public Exhibition(int id) 
    { 
        this.id = id; 
        title     = new HashMap<Integer,String>();
        text      = new HashMap<Integer,String>();
        audioFile = new HashMap<Integer,String>();
        pieces    = new ArrayList<Piece>();
    }

    /**
     * Calling this again for the same language overwrites all three values; null values are stored
     * as given.
     */
    void setTexts(int language, String title, String text, String audioFile)
    {
        this.title.put(language, title);
        this.text.put(language, text);
        this.audioFile.put(language, audioFile);
    }
    
    void addPiece(Piece item) { pieces.add(item); }
    
    public int      getId() { return id; }
    /**
     * Returns null for a language that has no texts.
     */
    public String   getTitle(int language) { return title.get(language); }
    public String   getText(int language) { return text.get(language); }
    public String   getAudioFile(int language) { return audioFile.get(language); }
    public List<Piece>  getPieces() { return pieces; } 
}
