package sk.melverio.tldnarkmobile;

public class PartnerEntry implements Comparable<PartnerEntry>{

    private PartnerEntry() {
        super();
    }

    public PartnerEntry(String name, int id) {
        this.name = name;
        this.id = id;
    }

    private String name;
    private int id;

    /**
     * Ordering and equality use the upper-cased name, a NUL separator and the id, so names
     * differing only in case with the same id count as duplicates. Example: "abc" id 12 gives the
     * key "ABC", NUL, "12".
     */
    @Override
    public int compareTo(PartnerEntry p) {
        return (name.toUpperCase() + "\0" + id).compareTo(p.getName().toUpperCase() + "\0" + p.getId());
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Casts without a type check; comparing with a non-PartnerEntry throws ClassCastException.
        return (name.toUpperCase() + "\0" + id).equals(((PartnerEntry)o).getName().toUpperCase() + "\0" + ((PartnerEntry)o).getId());
    }

    @Override
    public int hashCode() {
        return  (name.toUpperCase() + "\0" + id).hashCode();
    }
}
