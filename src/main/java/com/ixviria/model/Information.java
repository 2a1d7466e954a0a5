/*
 * Holds one information entry's title, description and text for each language, keyed by language
 * id. Database fills it while loading.
 */
package com.ixviria.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Information implements Serializable
{
    private int     id;
    private Map<Integer,String>     title;
    private Map<Integer,String>     description;
    private Map<Integer,String>     text;
    
    public Information(int id) 
    { 
        this.id = id;
        title       = new HashMap<Integer, String>();
        description = new HashMap<Integer,String>();
        text        = new HashMap<Integer,String>();
    }

    /**
     * A repeated language id overwrites the earlier values, and the getters return null for a
     * language that was never set.
     */
    void setTexts(int language, String title, String description, String text)
    {
        this.title.put(language, title);
        this.description.put(language, description);
        this.text.put(language, text);
    }
    
    public int      getId() { return id; }
    public String   getTitle(int language) { return title.get(language);  }
    public String   getDescription(int language) { return description.get(language); }
    public String   getText(int language) { return text.get(language); }
}
