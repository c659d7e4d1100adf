/*
 * Serializable chapter record: the constructor sets id, name and thumbnail, and callers fill the
 * other public fields. Two chapters are equal when their names match, with null matching null, and
 * their ids match. The hash uses only the name, which stays consistent with equals because equal
 * chapters share a name.
 */
package evlaro.bekazon.bekazon;

import java.io.Serializable;
import java.util.ArrayList;

public class Chapter implements Serializable{
    public String id, name, thumbnail, artist_id, downloadDate, alias, dateAdded;
    public int hasRead;
    public ArrayList<String> artworks;

    public Chapter(String _id, String _name, String _thumbnail) {
        id = _id;
        name = _name;
        thumbnail = _thumbnail;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(getClass() == obj.getClass()){
            Chapter c = (Chapter) obj;
            if(name == null ? c.name == null : name.equals(c.name)){
                // With the names already equal, equality now depends on the id.
                if(id.equals(c.id)) return true;
                else return false;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // A chapter with a null name hashes to 53 * 3 + 0 = 159.
        hash = 53 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }
}
