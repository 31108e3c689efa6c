package sk.melverio.tldnarkmobile;

import java.util.Objects;

/**
 * Immutable-ish journal row; flags are derived once in the constructor from the raw database
 * integers.
 */
public class JournalEntry implements Comparable<JournalEntry>{
    private Long timestamp,createdAt,updatedAt;
    private String category,subtitle,title,note, owner,label, message
            , action,reference,detail,origin,displayText;
    private Integer id,statusCode,result,mode,journalnumber,priority,amount,kind,categoryId;
    private Boolean archived,primary, locked,synced;
    private boolean isNew,offline,failed,hasWarning,editable,hidden;
    public JournalEntry(Integer id,Integer journalnumber, Integer type, Long timestamp,Long createdAt,Long updatedAt,Integer kind,Integer statusCode, String title,String subtitle,String category
            ,Integer priority,Integer amount, String note, String owner, String label, Integer primary,Integer locked,Integer synced
            ,Integer archived, String message, String action, Integer mode, Integer result,String reference,Integer type2,String detail,String origin
            ,String extraInfo,String displayText,String itemLabel,boolean isNew,boolean offline){

        this.id=id;
        this.journalnumber=journalnumber;
        this.categoryId=type;
        this.timestamp=timestamp;
        this.createdAt=createdAt;
        this.updatedAt=updatedAt;
        this.kind=kind;
        this.statusCode=statusCode;
        this.title=title;
        this.subtitle =subtitle;
        this.category=category;
        this.priority=priority;
        this.amount=amount;
        this.note=note;
        this.owner=owner;

        this.label=label;
        // The integer flags count as true only when equal to 1; a null value here throws on
        // unboxing.
        this.primary=primary==1;
        this.locked=locked==1;
        this.synced=synced==1;
        this.archived=archived==1;
        this.message=message;
        this.action=action;
        this.mode=mode;
        this.result=result;
        this.reference=reference;

        this.detail=detail;
        this.origin=origin;
        this.displayText=displayText;
        this.isNew=isNew;
        this.offline=offline;
        // A message starting with "ERROR" (any case) is an error when result is 1 and a warning
        // when result is 0.
        if(message!=null && result!=null && result==1 && this.message.toUpperCase().startsWith("ERROR")){
            this.failed=true;
        }else{
            this.failed=false;
        }
        if(message!=null && result!=null && result==0 && this.message.toUpperCase().startsWith("ERROR")){
            this.hasWarning=true;
        }else{
            this.hasWarning=false;
        }
        // A blank display text falls back to the id, e.g. id 42 gives "42", when origin is set and
        // not a "split" origin, or the action is "check_out". displayText, origin and action must
        // not be null here.
        if(this.displayText.equals(" ") && ( (!this.origin.equals(" ") && !this.origin.startsWith("split")) || this.action.equals("check_out") ) ){
            this.displayText=""+this.id;
        }
        // Hidden unless offline and the parents setting is on; every entry that is not offline is
        // hidden.
        this.hidden=!this.offline || !AppSettings.stickersParents & this.offline;
        this.editable=AppSettings.stickersUnfold;
    }
    private JournalEntry() {
    }
    public Long getCreatedTimestamp() {
        return timestamp;
    }

    public Boolean isArchived() {
        return archived;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean hasError() {
        return failed;
    }
    public boolean hasWarning() {
        return hasWarning;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is id plus offline flag, so an offline and an online entry with the same id are
        // distinct. Casts without a type check.
        return Objects.equals(this.id, ((JournalEntry) o).getId()) && this.offline== ((JournalEntry) o).isOffline();
    }

    @Override
    public int hashCode() {
        if(this.offline){
            // Offline entries are shifted by 2000000000 so they rarely collide with online ids;
            // the sum wraps for large ids.
            return this.id+2000000000;
        }else{
            return this.id;
        }
    }
    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public Integer getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage(){return message;}

    public Integer getId() {
        return id;
    }

    public Boolean isPrimary() {
        return primary;
    }

    public Boolean isLocked() {
        return locked;
    }

    public Integer getJournalNumber() {
        return journalnumber;
    }

    public Boolean isSynced() {
        return synced;
    }
    public String getAction() {
        return action;
    }

    public String getReference() {
        return reference;
    }
    public Integer getResult() {
        return result;
    }

    public Integer getMode() {
        return mode;
    }

    public String getLabel() {
        return label;
    }

    public String getCategory() {
        return category;
    }

    public Integer getPriority() {
        return priority;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getNote() {
        return note;
    }

    public String getDetail() {
        return detail;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDisplayText() {
        return displayText;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getOwner() {
        return owner;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public int compareTo(JournalEntry o) {
        //Comparing in reverse order
        String first="";
        String second="";
        if(this.id.equals(this.journalnumber)){
            first=String.format("%010d",this.journalnumber)+"1"+this.id+this.offline;
        }else{
            // Entries whose id equals their journal number sort after their siblings ("1" beats
            // "0"); others use MAX_VALUE-1-id so higher ids come first once reversed. Keys are
            // compared as text, so the journal number is padded to ten digits to order it
            // numerically.
            first=String.format("%010d",this.journalnumber)+"0"+(Integer.MAX_VALUE-1-this.id)+this.offline;
        }
        if(o.getId().equals(o.getJournalNumber())){
            second=String.format("%010d",o.getJournalNumber())+"1"+o.getId()+o.isOffline();
        }else{
            second=String.format("%010d",o.getJournalNumber())+"0"+(Integer.MAX_VALUE-1-o.getId())+o.isOffline();
        }
        // Negated to give descending order.
        return first.compareTo(second)*(-1);
    }

    @Override
    public String toString(){
        return Integer.toString(this.id);
    }
    public Integer getCategoryId() {
        return categoryId;
    }
}
