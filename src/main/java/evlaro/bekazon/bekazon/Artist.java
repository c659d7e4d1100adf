package evlaro.bekazon.bekazon;

public class Artist {
    public String id, alias, thumbnail;

    public Artist(String _id, String _alias, String _thumbnail) {
        id = _id;
        alias = _alias;
        thumbnail = _thumbnail;
    }

    /** The alias, which a plain list row shows. */
    @Override
    public String toString() {
        return alias;
    }
}
