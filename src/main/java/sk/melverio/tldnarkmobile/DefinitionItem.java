/*
 * Immutable value object: every field is final and set once by the constructor, and each getter
 * returns its field as stored, with no parsing or checks.
 */
package sk.melverio.tldnarkmobile;

/**
 * One field definition of an in-house definition file: a line "code;qualifier;name;length;requirement;start;end;type;note".
 */
public class DefinitionItem {
    private final int id;
    private final String name, code, qualifier, length, requirement, valueType, note;
    /**
     * Besides id, start and end are the only values held as numbers; the rest stay text as read.
     */
    private final int startPosition, endPosition;

    /**
     * Arguments come in a different order from the file line: name before code and qualifier, and
     * the two positions before the type, so a caller must map each column by hand.
     */
    public DefinitionItem(int id, String name, String code, String qualifier, String length, String requirement,
                          int startPosition, int endPosition, String valueType, String note) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.qualifier = qualifier;
        this.length = length;
        this.requirement = requirement;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.valueType = valueType;
        this.note = note;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getCode() { return code; }
    public String getQualifier() { return qualifier; }
    public String getLength() { return length; }
    public String getRequirement() { return requirement; }
    public int getStartPosition() { return startPosition; }
    public int getEndPosition() { return endPosition; }
    public String getValueType() { return valueType; }
    public String getNote() { return note; }
}
