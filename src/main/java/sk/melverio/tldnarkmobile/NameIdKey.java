package sk.melverio.tldnarkmobile;

public class NameIdKey implements Comparable<NameIdKey> {
    private String name=null;
    private Long time=null;
    private Long size=null;

    private NameIdKey() {
    }

    public NameIdKey(String name, Long time, Long size) {
        this.name=name;
        this.time=time;
        this.size=size;
    }

    /**
     * Compares times as decimal strings in reverse order, so "9" sorts before "10". The name is
     * ignored here, unlike in equals.
     */
    public int compareTo(NameIdKey other) {
        String mine = ""+time;
        String theirs = ""+other.getTime();
        return theirs.compareTo(mine);
    }

    public Long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Equality ignores the case of the name and includes the time, but not the size. A null name
     * throws.
     */
    @Override
    public boolean equals(Object obj) {
        String mine = name.toUpperCase() + "\0" + time;
        String theirs = ((NameIdKey) obj).getName().toUpperCase() + "\0" + ((NameIdKey) obj).getTime();
        return mine.equals(theirs);
    }

    @Override
    public int hashCode() {
        String mine = name.toUpperCase() + "\0" + time;
        return mine.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
