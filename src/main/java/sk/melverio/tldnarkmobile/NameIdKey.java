package sk.melverio.tldnarkmobile;

public class NameIdKey implements Comparable<NameIdKey> {
    private String name=null;
    private Long id=null;
    private Long otherId=null;

    private NameIdKey() {
    }

    public NameIdKey(String n, Long i, Long o) {
        name=n;
        id=i;
        otherId=o;
    }

    /**
     * Compares ids as decimal strings in reverse order, so "9" sorts before "10". The name is
     * ignored here, unlike in equals.
     */
    public int compareTo(NameIdKey other) {
        String mine;
        String theirs;
        mine = ""+id;
        theirs = ""+other.getId();
        return theirs.compareTo(mine);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getOtherId() {
        return otherId;
    }

    /**
     * Equality ignores the case of the name and includes the id, but not otherId. A null name
     * throws.
     */
    @Override
    public boolean equals(Object obj) {
        String mine = name.toUpperCase() + "\0" + id;
        String theirs = ((NameIdKey) obj).getName().toUpperCase() + "\0" + ((NameIdKey) obj).getId();
        return mine.equals(theirs);
    }

    @Override
    public int hashCode() {
        String mine = name.toUpperCase() + "\0" + id;
        return mine.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
