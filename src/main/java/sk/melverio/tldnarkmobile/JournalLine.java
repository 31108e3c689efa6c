/*
 * Holds one journal line's values unchanged; all fields are final and the getters return them
 * exactly as given.
 */
package sk.melverio.tldnarkmobile;

/**
 * One line of a sticker's journal, as JournalParser reads it from a get_journal reply.
 */
public class JournalLine {
    /**
     * Boxed Integer and Long so a value absent from the reply can stay null, as
     * JsonRequests.getIntOrNull and getLongOrNull return for a missing key; unboxing a null one
     * throws a NullPointerException.
     */
    private final Integer journalId, rule, code, size;
    private final Long time;
    private final String type, lState, state, nState, comment, description;

    /**
     * Time comes second, between journalId and type, while the other three numbers follow the
     * three state strings.
     */
    public JournalLine(Integer journalId, Long time, String type, String lState, String state, String nState,
                       Integer rule, Integer code, Integer size, String comment, String description) {
        this.journalId = journalId;
        this.time = time;
        this.type = type;
        this.lState = lState;
        this.state = state;
        this.nState = nState;
        this.rule = rule;
        this.code = code;
        this.size = size;
        this.comment = comment;
        this.description = description;
    }

    public Long getTime() { return time; }
    public String getType() { return type; }
    public String getLState() { return lState; }
    public String getState() { return state; }
    public String getNState() { return nState; }
    public Integer getRule() { return rule; }
    public Integer getCode() { return code; }
    public Integer getSize() { return size; }
    public String getComment() { return comment; }
    public String getDescription() { return description; }
}
