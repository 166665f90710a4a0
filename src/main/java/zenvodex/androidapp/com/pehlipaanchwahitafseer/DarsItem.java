package zenvodex.androidapp.com.pehlipaanchwahitafseer;

/**
 * One lecture of the list; the id is its index in dars_names.
 */
public class DarsItem {
    private int id;
    private String name;
    private String duration;

    public DarsItem(int id, String name, String duration) {
        this.id = id;
        this.name = name;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }
}
