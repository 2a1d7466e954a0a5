/*
 * Represents one dated event fetched from the server and can check whether a given moment falls
 * within its range. The public download builds the events API address for a client and language,
 * reads the response as UTF-8 text, and turns each element of the JSON array into an Event with
 * day-precision start and end dates.
 */
package com.ixviria.model;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event implements Serializable
{
    private int id;
    private String title;
    private String description;
    private String text;
    private String hash;
    private Date from;
    private Date to;

    private Event(int id, String title, String description, String text, String hash, Date from, Date to)
    {
        this.id = id;
        this.title = title;
        this.description = description;
        this.text = text;
        this.hash = hash;
        this.from = from;
        this.to = to;
    }
    
    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getText() { return text; }
    public String getHash() { return hash; }
    public Date getFrom() { return from; }
    public Date getTo() { return to; }

    /**
     * Both ends are inclusive, but "to" is parsed as the start of its day, so a time later on the
     * last day returns false.
     */
    public boolean isBetween(Date date)
    {
        return date.getTime() >= from.getTime() && date.getTime() <= to.getTime(); 
    }
    
    /**
     * Passes a null date, which selects the "<language>/all" form of the request path.
     */
    public static List<Event> download(String serverURL, int clientID, int languageID) throws Exception { return download(serverURL, clientID, null, languageID); }

    private static List<Event> download(String serverURL, int clientID, Date date, int languageID) throws Exception
    {
        DateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd");
        
        // without a date all events for the language are requested
        String data = download(serverURL + "/api/getEvents/" + clientID + "/" + ((date != null) ? dayFormatter.format(date) + "/" + languageID : languageID + "/all"));
        // With a date, the path is "/api/getEvents/<client>/<yyyy-MM-dd>/<language>" instead.
        JSONArray items = new JSONArray(data);
        List<Event> list = new ArrayList<Event>();
        int nItem = 0;
        int nCount = items.length();
        while(nItem < nCount)
        {
            JSONObject item = items.getJSONObject(nItem);
            
            // Parsing uses the default time zone; a malformed date or a missing JSON key throws
            // and aborts the whole list.
            Date from = dayFormatter.parse(item.getString("date_from"));
            Date to = dayFormatter.parse(item.getString("date_to"));
            
            list.add(new Event(item.getInt("id"), item.getString("title"), item.getString("description"), item.getString("text"), item.getString("hash"), from, to));
            nItem++;
        }
        return list;
    }

    /**
     * Reads the whole response body into memory, and the reader is closed even if reading fails.
     */
    private static String download(String url) throws Exception
    { 
        StringBuffer sb = new StringBuffer();

        Reader is = new InputStreamReader(new BufferedInputStream(new URL(url).openStream()),"UTF-8");
        try
        {
            int ch = is.read();
            while(ch != -1)
            {
                sb.append((char) ch);
                ch = is.read();
            }
        }
        finally
        {
            is.close();
        }
        return sb.toString();
    }
}
