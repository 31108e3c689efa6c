package sk.melverio.tldnarkmobile;

import java.util.Objects;

/**
 * Immutable-ish sticker, one EDI message as the server lists it; flags are derived once in the
 * constructor from the raw database integers.
 */
public class JournalEntry implements Comparable<JournalEntry>{
    private Long registrationTime,lastOperationTime,creationTime;
    private String senderFileName,recipientEdiId,senderEdiId,messageType, recipientFileType,interchange, state
            , lastState,flag,description,origin,recipientFileName;
    private Integer id,recipientId,priority,rule,parentId,senderFileSize,messageCount,senderId,senderFileId;
    private Boolean test,encrypted, signed,billed;
    private boolean hasChildren,child,failed,hasWarning,unfolded,shown;
    public JournalEntry(Integer id,Integer parentId, Integer senderFileId, Long registrationTime,Long lastOperationTime,Long creationTime,Integer senderId,Integer recipientId, String senderEdiId,String recipientEdiId,String senderFileName
            ,Integer senderFileSize,Integer messageCount, String messageType, String recipientFileType, String interchange, Integer encrypted,Integer signed,Integer billed
            ,Integer test, String state, String lastState, Integer rule, Integer priority,String flag,Integer count,String description,String origin
            ,String extraInfo,String recipientFileName,String itemLabel,boolean hasChildren,boolean child){

        this.id=id;
        this.parentId=parentId;
        this.senderFileId=senderFileId;
        this.registrationTime=registrationTime;
        this.lastOperationTime=lastOperationTime;
        this.creationTime=creationTime;
        this.senderId=senderId;
        this.recipientId=recipientId;
        this.senderEdiId=senderEdiId;
        this.recipientEdiId =recipientEdiId;
        this.senderFileName=senderFileName;
        this.senderFileSize=senderFileSize;
        this.messageCount=messageCount;
        this.messageType=messageType;
        this.recipientFileType=recipientFileType;

        this.interchange=interchange;
        // The integer flags count as true only when equal to 1; a null value here throws on
        // unboxing.
        this.encrypted=encrypted==1;
        this.signed=signed==1;
        this.billed=billed==1;
        this.test=test==1;
        this.state=state;
        this.lastState=lastState;
        this.rule=rule;
        this.priority=priority;
        this.flag=flag;

        this.description=description;
        this.origin=origin;
        this.recipientFileName=recipientFileName;
        this.hasChildren=hasChildren;
        this.child=child;
        // A state starting with "ERROR" (any case) is an error when priority is 1 and a warning
        // when priority is 0.
        if(state!=null && priority!=null && priority==1 && this.state.toUpperCase().startsWith("ERROR")){
            this.failed=true;
        }else{
            this.failed=false;
        }
        if(state!=null && priority!=null && priority==0 && this.state.toUpperCase().startsWith("ERROR")){
            this.hasWarning=true;
        }else{
            this.hasWarning=false;
        }
        // A blank recipient file name falls back to the id, e.g. id 42 gives "42", when origin is
        // set and not a "split" origin, or the last state is "check_out". recipientFileName, origin
        // and lastState must not be null here.
        if(this.recipientFileName.equals(" ") && ( (!this.origin.equals(" ") && !this.origin.startsWith("split")) || this.lastState.equals("check_out") ) ){
            this.recipientFileName=""+this.id;
        }
        // Shown unless a child and the parents setting is on; every entry that is not a child is
        // shown.
        this.shown=!this.child || !AppSettings.stickersParents & this.child;
        this.unfolded=AppSettings.stickersUnfold;
    }
    private JournalEntry() {
    }
    public Long getRegistrationTime() {
        return registrationTime;
    }

    public Boolean isTest() {
        return test;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public boolean isChild() {
        return child;
    }

    public boolean hasError() {
        return failed;
    }
    public boolean hasWarning() {
        return hasWarning;
    }

    public boolean isUnfolded() {
        return unfolded;
    }

    public boolean isShown() {
        return shown;
    }

    public void setUnfolded(boolean unfolded) {
        this.unfolded = unfolded;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is id plus child flag, so a child and a top-level entry with the same id are
        // distinct. Casts without a type check.
        return Objects.equals(this.id, ((JournalEntry) o).getId()) && this.child== ((JournalEntry) o).isChild();
    }

    @Override
    public int hashCode() {
        if(this.child){
            // Children are shifted by 2000000000 so they rarely collide with top-level ids;
            // the sum wraps for large ids.
            return this.id+2000000000;
        }else{
            return this.id;
        }
    }
    public Long getLastOperationTime() {
        return lastOperationTime;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public String getSenderEdiId() {
        return senderEdiId;
    }

    public String getState(){return state;}

    public Integer getId() {
        return id;
    }

    public Boolean isEncrypted() {
        return encrypted;
    }

    public Boolean isSigned() {
        return signed;
    }

    public Integer getParentId() {
        return parentId;
    }

    public Boolean isBilled() {
        return billed;
    }
    public String getLastState() {
        return lastState;
    }

    public String getFlag() {
        return flag;
    }
    public Integer getPriority() {
        return priority;
    }

    public Integer getRule() {
        return rule;
    }

    public String getInterchange() {
        return interchange;
    }

    public String getSenderFileName() {
        return senderFileName;
    }

    public Integer getSenderFileSize() {
        return senderFileSize;
    }

    public Integer getMessageCount() {
        return messageCount;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getDescription() {
        return description;
    }

    public String getOrigin() {
        return origin;
    }

    public String getRecipientFileName() {
        return recipientFileName;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public String getRecipientFileType() {
        return recipientFileType;
    }

    public String getRecipientEdiId() {
        return recipientEdiId;
    }

    @Override
    public int compareTo(JournalEntry o) {
        //Comparing in reverse order
        String first="";
        String second="";
        if(this.id.equals(this.parentId)){
            first=String.format("%010d",this.parentId)+"1"+this.id+this.child;
        }else{
            // Entries whose id equals their parent id sort after their siblings ("1" beats
            // "0"); others use MAX_VALUE-1-id so higher ids come first once reversed. Keys are
            // compared as text, so the parent id is padded to ten digits to order it
            // numerically.
            first=String.format("%010d",this.parentId)+"0"+(Integer.MAX_VALUE-1-this.id)+this.child;
        }
        if(o.getId().equals(o.getParentId())){
            second=String.format("%010d",o.getParentId())+"1"+o.getId()+o.isChild();
        }else{
            second=String.format("%010d",o.getParentId())+"0"+(Integer.MAX_VALUE-1-o.getId())+o.isChild();
        }
        // Negated to give descending order.
        return first.compareTo(second)*(-1);
    }

    @Override
    public String toString(){
        return Integer.toString(this.id);
    }
    public Integer getSenderFileId() {
        return senderFileId;
    }
}
