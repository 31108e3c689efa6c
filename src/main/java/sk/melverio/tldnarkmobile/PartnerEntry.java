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
     * Ordering and equality use the upper-cased name followed by the id, so names differing only
     * in case with the same id count as duplicates. Example: "abc" id 12 gives the key "ABC12".
     */
    @Override
    public int compareTo(PartnerEntry p) {
        return (name.toUpperCase() + id).compareTo(p.getName().toUpperCase() + p.getId());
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
        return (name.toUpperCase() + id).equals(((PartnerEntry)o).getName().toUpperCase() + ((PartnerEntry)o).getId());
    }

    @Override
    public int hashCode() {
        return  (name.toUpperCase() + id).hashCode();
    }
}
