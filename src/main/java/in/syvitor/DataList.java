/*
 * Holds one vault entry, made of an id, a title, content text and a last-modified string, and
 * keeps a cached JSON object string built from those fields. setData and setContent rebuild the
 * cache every time, and setId rebuilds it only once it exists; getJSON returns the cache as it
 * stands. The JSON is built by hand: backslashes and quotes are escaped in the title and content,
 * and newlines and tabs are escaped in the content too.
 */
package in.syvitor;

import java.util.Date;

public class DataList {
    private int _id;
    private String _item_name;
    private String _item_content;
    private String _last_modified_date;
    
    /**
     * Stays null until setData or setContent first runs, which is why setId checks it before
     * rebuilding.
     */
    private String _item_json;

    public class EncryptionException extends Exception{
        public EncryptionException(String message){
            super(message);
        }
    }
    
    @Override
    public String toString() {
       return _item_name; 
    }
    
     /**
      * All four fields are assigned before generateJSON runs, because it reads them; name and
      * content must be non-null, since generateJSON calls replace on both.
      */
     public void setData(int id, String name, String content, String mLmd, String password) throws Exception {
        _id = id;
        _item_name = name;
        _item_content = content;
        _last_modified_date = mLmd;
        _item_json = generateJSON();
    }
    
    /**
     * Backslashes are escaped before quotes so that the backslash added in front of a quote is not
     * doubled: content a"b\c becomes a\"b\\c. Carriage returns are dropped, so a CRLF line break
     * ends up as a single \n.
     */
    private String generateJSON(){
        return "{\"id\":".concat(Integer.toString(_id))
                .concat(",\"title\":")
                .concat("\"")
                .concat(_item_name
                    .replace("\\","\\\\")
                    .replace("\"","\\\""))
                .concat("\",\"data\":\"")
                .concat(_item_content
                    .replace("\\","\\\\")
                    .replace("\"","\\\"")
                    .replace("\n","\\n")
                    .replace("\r","")
                    .replace("\t","\\t"))
                .concat("\",\"lmd\":\"")
                .concat(_last_modified_date)
                .concat("\"}");
    }

    public String getName(){
        return _item_name;
    }
    
    public String getContent(){
        return _item_content;
    }

    public String getLastModified(){
        return _last_modified_date;
    }

    public String getJSON(){
        return _item_json;
    }

    public int getId(){
        return _id;
    }
    
    public void setId(int id){
         _id = id;
         // Keep the cached JSON in step once setData has built it.
         if (_item_json != null) {
             _item_json = generateJSON();
         }
    }

    /**
     * Stamps the current date, so every content change through here also moves the last-modified
     * text and refreshes the cached JSON.
     */
    public void setContent(String content, String password) throws Exception{
        _item_content = content;
        _last_modified_date = currentDate();
        _item_json = generateJSON();
    }
    
    /**
     * Case-insensitive substring match on the title or the content; an empty search text matches
     * every item.
     */
    public boolean itemContains(String searchText){
        String lowerText = searchText.toLowerCase();
        return  (_item_name.toLowerCase()).contains(lowerText) || (_item_content.toLowerCase()).contains(lowerText);
    }
    
    /**
     * Formats the current moment as the full month name, the day without padding, the four-digit
     * year, then "at" and a 12-hour clock time with seconds and an uppercase AM/PM marker.
     */
    public static String currentDate(){
        return String.format("%1$tB %1$te, %1$tY at %1$tl:%1$tM:%1$tS %1$Tp", new Date());
    }
}
