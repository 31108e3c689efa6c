/*
 * Row state for the viewer list: type and the four indices are fixed at construction, while text,
 * description and the expanded, errors-expanded and error flags can change through setters.
 */
package sk.melverio.tldnarkmobile;

/**
 * One row of the in-house viewer: type 0 message, 1 line, 2 field, 3 text outside the definition.
 */
public class JournalItem {
    /**
     * All five are final and set only by the constructor, so a row's type and place in the list
     * stay as created.
     */
    private final int type, index, headerIndex, lineIndex, groupIndex;
    private String text, description;
    /**
     * visible has no setter, so the value given to the constructor stays for the row's life.
     */
    private boolean visible, expanded, errorsExpanded, hasError;

    /**
     * Takes all eleven values by position; the five ints and the four booleans sit side by side,
     * so swapped arguments compile without any warning.
     */
    public JournalItem(int type, int index, int headerIndex, int lineIndex, int groupIndex, String text, String description,
                       boolean visible, boolean expanded, boolean errorsExpanded, boolean hasError) {
        this.type = type;
        this.index = index;
        this.headerIndex = headerIndex;
        this.lineIndex = lineIndex;
        this.groupIndex = groupIndex;
        this.text = text;
        this.description = description;
        this.visible = visible;
        this.expanded = expanded;
        this.errorsExpanded = errorsExpanded;
        this.hasError = hasError;
    }

    public int getType() { return type; }
    public int getIndex() { return index; }
    public int getHeaderIndex() { return headerIndex; }
    public int getLineIndex() { return lineIndex; }
    public int getGroupIndex() { return groupIndex; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isVisible() { return visible; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
    public boolean isErrorsExpanded() { return errorsExpanded; }
    public void setErrorsExpanded(boolean errorsExpanded) { this.errorsExpanded = errorsExpanded; }
    public boolean hasError() { return hasError; }
    public void setHasError(boolean hasError) { this.hasError = hasError; }
}
