/*
 * Parses the definition file's text into a flat list of journal rows and keeps the subset the
 * viewer shows. AnalyzeTask splits the repository content into lines, matches each line's
 * three-character code to field rules from DefinitionFileLoader, and appends header, line, field
 * and leftover-text items to allItems, optionally validating each field value. visibleItems is the
 * displayed slice; the toggle, collapse and group methods insert or remove runs of it in place,
 * and computeDiff turns each edit into a DiffUtil result against the previous snapshot. The task
 * writes the loading, status and error LiveData fields directly, so getLoadingData, getStatusData
 * and getErrorData (or clearError) must have been called before startAnalysis.
 */
package sk.melverio.tldnarkmobile;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

import common.core.util.validation.Validator;
import sk.melverio.utils.log.FileLogger;

public class InHouseViewerViewModel extends AndroidViewModel {
    protected Application application = null;

    protected MutableLiveData<String> errorMessage;

    protected MutableLiveData<Boolean> loading;

    protected MutableLiveData<String> statusText;

    /**
     * Shared DefinitionFileLoader instance that supplies the content, the rules per line code, the
     * title, the group count and the duplicate-SYS flag.
     */
    public DefinitionFileLoader repository;

    /**
     * False while a task runs; getVisibleCount and getVisibleItem report nothing until it is true,
     * so readers see no rows while the background thread is filling the lists.
     */
    private boolean analysisDone = false;

    /**
     * Every row in file order. Each item's getIndex equals its position here, and the headerIndex
     * and lineIndex stored in children are positions in this list, so a parent is read with
     * allItems.get(index). A header's lines and fields follow it contiguously, and a line's fields
     * follow the line.
     */
    private ArrayList<JournalItem> allItems;
    private ArrayList<JournalItem> visibleItems;
    /**
     * The rows handed to DiffUtil on the last computeDiff, or set by the task when it finishes.
     */
    private ArrayList<JournalItem> previousItems;

    protected MutableLiveData<Boolean> dataChanged;

    /**
     * Set from repository.hasDuplicateSys() at the start of each analysis; when true, line rows
     * start hidden and only headers are listed.
     */
    private boolean compactView = false;

    private boolean autoExpand = false;

    public InHouseViewerViewModel(Application application) {
        super(application);
        this.application = getApplication();
        allItems = new ArrayList<>();
        visibleItems = new ArrayList<>();
        previousItems = new ArrayList<>();
        repository = DefinitionFileLoader.getInstance(application);
    }

    private ArrayList<JournalItem> collectGroupFlagged(int groupStartIndex) {
        ArrayList<JournalItem> result = new ArrayList<>();
        for (int i=groupStartIndex+1;i<allItems.size();i++) {
            JournalItem item = allItems.get(i);
            if (item.getHeaderIndex()==groupStartIndex) {
                if (item.getType()==1) result.add(item);
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Same scan keyed on lineIndex, keeping only children whose hasError is set; the early stop
     * relies on a line's fields directly following it in allItems.
     */
    private ArrayList<JournalItem> collectSelectableChildren(int lineStartIndex) {
        ArrayList<JournalItem> result = new ArrayList<>();
        for (int i=lineStartIndex+1;i<allItems.size();i++) {
            JournalItem item = allItems.get(i);
            if (item.getLineIndex()==lineStartIndex) {
                if (item.hasError()) result.add(item);
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Returns every field and leftover-text row of the line, in file order.
     */
    private ArrayList<JournalItem> collectChildren(int lineStartIndex) {
        ArrayList<JournalItem> result = new ArrayList<>();
        for (int i=lineStartIndex+1;i<allItems.size();i++) {
            JournalItem item = allItems.get(i);
            if (item.getLineIndex()==lineStartIndex) {
                result.add(item);
            } else {
                break;
            }
        }
        return result;

    }

    private ArrayList<JournalItem> collectSelectableGroup(int groupStartIndex) {
        ArrayList<JournalItem> result = new ArrayList<>();
        for (int i=groupStartIndex+1;i<allItems.size();i++) {
            JournalItem item = allItems.get(i);
            if (item.getHeaderIndex()==groupStartIndex) {
                if (item.hasError()) result.add(item);
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Returns 0 before the first analysis and while one runs, so an adapter shows no rows then.
     */
    public int getVisibleCount() {
        if (!analysisDone) {
            return 0;
        } else {
            return visibleItems.size();
        }
    }

    /**
     * Returns null for an empty list, an index outside 0..size-1, or while the analysis is not
     * done; callers must handle null.
     */
    public JournalItem getVisibleItem(int index) {
        if (visibleItems.size()!=0) {
            if ((index>=0) && (index<visibleItems.size())) {
                if (analysisDone) {
                    return visibleItems.get(index);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public MutableLiveData<Boolean> getLoadingData() {
        if (loading==null) loading = new MutableLiveData<Boolean>();
        return loading;
    }

    public MutableLiveData<String> getStatusData() {
        if (statusText==null) statusText = new MutableLiveData<String>();
        return statusText;
    }

    public MutableLiveData<String> getErrorData() {
        if (errorMessage==null) errorMessage = new MutableLiveData<>();
        return errorMessage;
    }

    public boolean isAutoExpand() {
        return autoExpand;
    }

    /**
     * Keeps only type 0 header rows. The index advances only when a row is kept, because remove
     * shifts the next row into position i. Flags are reset on every row, removed ones included, so
     * rows reopened later start collapsed.
     */
    public void collapseAll() {
        if (visibleItems.size()==0) return;
        for (int i=0;i<visibleItems.size();) {
            JournalItem item = visibleItems.get(i);
            item.setExpanded(false);
            item.setErrorsExpanded(false);
            if (item.getType()==0) {
                i++;
            } else {
                visibleItems.remove(i);
            }
        }
    }

    public void showGroup(int groupIndex) {
        // An index outside 0..getCount()-1 leaves the visible list unchanged.
        if ((groupIndex < 0) || (groupIndex >= repository.getCount())) return;

        while (visibleItems.size() > 0) {
            JournalItem item = visibleItems.get(0);
            item.setExpanded(false);
            item.setErrorsExpanded(false);
            visibleItems.remove(0);
        }

        // items of the group are shown together with their line row, headers always
        for (JournalItem item : allItems) {
            if (item.getGroupIndex()==groupIndex) {
                // lineIndex is a position in allItems, so the parent line row is fetched directly
                // and placed before the matching item.
                visibleItems.add(allItems.get(item.getLineIndex()));
                visibleItems.add(item);
            } else if (item.getType()==0) {
                visibleItems.add(item);
            }
        }
    }

    public void setAutoExpand(boolean autoExpand) {
        this.autoExpand = autoExpand;
    }

    public void toggleWithChildren(int rowIndex) {
        ArrayList<JournalItem> newChildren = new ArrayList<>();
        // getIndex is the row's position in allItems, the value its children store as lineIndex.
        int groupStartIndex = visibleItems.get(rowIndex).getIndex();
        boolean previousExpandStatus = visibleItems.get(rowIndex).isErrorsExpanded();
        visibleItems.get(rowIndex).setExpanded(!previousExpandStatus);
        visibleItems.get(rowIndex).setErrorsExpanded(!previousExpandStatus);

        int currentExpandedCount=0;
        int from=rowIndex+1;
        for (int i=rowIndex+1;i<visibleItems.size();i++) {
            if (visibleItems.get(i).getLineIndex()==groupStartIndex) {
                currentExpandedCount++;
            } else {
                break;
            }
        }
        if (currentExpandedCount>0) {
            // subList(...).clear() removes the whole run from the backing list in one step.
            visibleItems.subList(from,from+currentExpandedCount).clear();
        }
        if (!previousExpandStatus) {
            newChildren = collectSelectableChildren(groupStartIndex);
            visibleItems.addAll(from,newChildren);
        }
    }

    /**
     * Same as toggleWithChildren one level up, keyed on headerIndex: the removed run covers every
     * line and field shown under the header, and opening inserts the header's descendants flagged
     * by hasError in file order.
     */
    public void toggleWithGroup(int rowIndex) {
        ArrayList<JournalItem> newChildren = new ArrayList<>();
        int groupStartIndex = visibleItems.get(rowIndex).getIndex();
        boolean previousExpandStatus = visibleItems.get(rowIndex).isErrorsExpanded();
        visibleItems.get(rowIndex).setExpanded(!previousExpandStatus);
        visibleItems.get(rowIndex).setErrorsExpanded(!previousExpandStatus);

        int currentExpandedCount=0;
        int from=rowIndex+1;
        for (int i=rowIndex+1;i<visibleItems.size();i++) {
            if (visibleItems.get(i).getHeaderIndex()==groupStartIndex) {
                currentExpandedCount++;
            } else {
                break;
            }
        }
        if (currentExpandedCount>0) {
            visibleItems.subList(from,from+currentExpandedCount).clear();
        }
        if (!previousExpandStatus) {
            newChildren = collectSelectableGroup(groupStartIndex);
            visibleItems.addAll(from,newChildren);
        }
    }

    public void startAnalysis() {
        // onPreExecute resets the lists on the calling thread, so calling this again re-reads the
        // repository content and rebuilds every row.
        new AnalyzeTask().execute();
    }

    /**
     * Chooses the direction by isExpanded and always clears errorsExpanded. Opening inserts all
     * children directly after the row without removing children already shown; closing removes the
     * following run whose lineIndex matches and clears errorsExpanded on each removed row.
     */
    public void toggleChildRows(int pos) {
        ArrayList<JournalItem> newChildren = new ArrayList<>();
        int groupStartIndex = visibleItems.get(pos).getIndex();
        boolean newExpandStatus = !visibleItems.get(pos).isExpanded();
        visibleItems.get(pos).setExpanded(newExpandStatus);
        visibleItems.get(pos).setErrorsExpanded(false);

        if (newExpandStatus) {
            newChildren = collectChildren(groupStartIndex);
            visibleItems.addAll(pos+1,newChildren);
        } else {
            int currentExpandedCount=0;
            int from=pos+1;
            for (int i=pos+1;i<visibleItems.size();i++) {
                JournalItem item = visibleItems.get(i);
                if (item.getLineIndex()==groupStartIndex) {
                    item.setErrorsExpanded(false);
                    currentExpandedCount++;
                } else {
                    break;
                }
            }
            if (currentExpandedCount>0) {
                visibleItems.subList(from,from+currentExpandedCount).clear();
            }
        }
    }

    public void toggleExpanded(int pos) {
        // Flips only the flag; the list itself is unchanged.
        visibleItems.get(pos).setExpanded(!visibleItems.get(pos).isExpanded());
    }

    /**
     * Opening inserts only the header's type 1 line rows. Closing removes every following row that
     * carries this headerIndex, including field rows under lines that were open, and resets their
     * flags so they reopen collapsed.
     */
    public void toggleGroupRows(int pos) {
        ArrayList<JournalItem> newChildren = new ArrayList<>();
        int groupStartIndex = visibleItems.get(pos).getIndex();
        boolean newExpandStatus = !visibleItems.get(pos).isExpanded();
        visibleItems.get(pos).setExpanded(newExpandStatus);
        visibleItems.get(pos).setErrorsExpanded(false);

        if (newExpandStatus) {
            newChildren = collectGroupFlagged(groupStartIndex);
            visibleItems.addAll(pos+1,newChildren);
        } else {
            int currentExpandedCount=0;
            int from=pos+1;
            for (int i=pos+1;i<visibleItems.size();i++) {
                JournalItem item = visibleItems.get(i);
                if (item.getHeaderIndex()==groupStartIndex) {
                    item.setExpanded(false);
                    item.setErrorsExpanded(false);
                    currentExpandedCount++;
                } else {
                    break;
                }
            }
            if (currentExpandedCount>0) {
                visibleItems.subList(from,from+currentExpandedCount).clear();
            }
        }
    }

    public void clearError() {
        if (errorMessage==null) errorMessage = new MutableLiveData<>();
        // Sets an empty string rather than null, so observers receive "" as the no-error value.
        errorMessage.setValue("");
    }

    public MutableLiveData<Boolean> getDataChangedData() {
        if (dataChanged==null) dataChanged = new MutableLiveData<Boolean>();
        return dataChanged;
    }

    // diff between the last published list and the current one, then remember the current one
    public DiffUtil.DiffResult computeDiff() {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RecordDiffCallback(
                previousItems,
                visibleItems));

        // previousItems takes the same JournalItem references, not copies, so flags changed in
        // place on a row are also seen through the snapshot. A second call with no edit in between
        // diffs two equal lists.
        previousItems.clear();
        previousItems.addAll(visibleItems);

        return diffResult;
    }

    /**
     * Its fields are working state for one run; headerIndex and lineIndex carry the current parent
     * positions from one input line to the next, so a line attaches to the most recent header and
     * its fields to that line.
     */
    private class AnalyzeTask extends AsyncTask<String, String, String> {
        String statusPrefix=application.getResources().getString(R.string.activity_inhouseviewer_subtitle_analyzingline);
        ArrayList<DefinitionItem> rules;
        String[] lines;
        String prefix;
        int lineIndex;
        DefinitionItem currentRule;
        String value;
        /**
         * Read once when the task is created; changing the setting during a run has no effect on
         * it.
         */
        boolean validate = AppSettings.checkInhouseValues;
        String errorText = null;
        int startColumn;
        int endColumn;
        int headerIndex;
        JournalItem currentItem;

        @Override
        protected String doInBackground(String... params) {
            // String.split on an empty string yields one empty element, so empty content passes
            // this check, is skipped by the length check below, and ends as a success with no
            // rows.
            if ((lines==null) || lines.length==0) {
                FileLogger.logResource(application,R.string.logmsg_inhouseviewer_messageisnull);
                return application.getResources().getString(R.string.logmsg_inhouseviewer_messageisnull);
            }
            try {
                for (int i=0;i<lines.length;i++) {
                    // The status shows the prefix and the 0-based line number and reaches
                    // onProgressUpdate on the main thread.
                    publishProgress(statusPrefix+" "+Integer.toString(i));
                    // A line shorter than three characters has no code to match and produces no
                    // row.
                    if (lines[i].length()<3) continue;
                    prefix = lines[i].substring(0, 3);
                    rules = repository.findItemsByCode(prefix);
                    // a new message starts with a SYS line or a line whose code ends with 1
                    if (prefix.equals("SYS")) {
                        // The header is about to be appended, so the current size is the position
                        // it will occupy.
                        headerIndex = allItems.size();
                        // The title comes from characters 25 to 30 of the SYS line, trimmed; a SYS
                        // line shorter than 30 characters throws here, which ends the whole
                        // analysis through the catch below.
                        currentItem = new JournalItem(
                                0,
                                allItems.size(),
                                -1,
                                -1,
                                -1,
                                lines[i].substring(24, 30).trim(),
                                null,
                                true,
                                !compactView,
                                false,
                                false);
                        allItems.add(currentItem );
                        visibleItems.add(currentItem);
                    } else if (prefix.endsWith("1")) {
                        // Headers started by a code ending in 1 take the repository title instead
                        // of text from the line.
                        headerIndex = allItems.size();
                        currentItem = new JournalItem(
                                0,
                                allItems.size(),
                                -1,
                                -1,
                                -1,
                                repository.getTitle(),
                                null,
                                true,
                                !compactView,
                                false,
                                false);
                        allItems.add(currentItem);
                        visibleItems.add(currentItem);
                    }
                    // Every line, whether or not it started a header, gets its own type 1 row
                    // directly after any header, and its position is kept as the parent of the
                    // field rows that follow.
                    lineIndex = allItems.size();
                    currentItem = new JournalItem(
                            1,
                            allItems.size(),
                            headerIndex,
                            -1,
                            -1,
                            prefix,
                            null,
                            !compactView,
                            false,
                            false,
                            false);
                    allItems.add(currentItem);
                    // In compact view the line row exists in allItems but is reached only through
                    // the group toggles.
                    if (!compactView) visibleItems.add(currentItem);
                    if (rules.size()>0) {
                        for (int j=0;j<rules.size();j++) {
                            currentRule = rules.get(j);
                            // Rule positions are 1-based and inclusive, so start becomes a 0-based
                            // index and end serves as the exclusive substring bound. Example:
                            // start 4 and end 10 on "ABC1234567890" give substring(3, 10),
                            // "1234567", characters 4 through 10.
                            startColumn = currentRule.getStartPosition()-1;
                            endColumn = currentRule.getEndPosition();
                            // A field starting beyond the line reads as empty, which can then trip
                            // the mandatory check; an end beyond the line is clamped so a short
                            // line yields a partial value.
                            if (startColumn>lines[i].length()) {
                                value = "";
                            } else {
                                if (endColumn>lines[i].length()) endColumn=lines[i].length();
                                // The regex strips trailing whitespace only; leading spaces stay
                                // in the value.
                                value = lines[i].substring(startColumn, endColumn).replaceAll("\\s+$","");
                            }
                            // MNUM, LNUM and PARS copy the field value into the header's or
                            // line's number, shown beside its name, as well as the field row.
                            if (currentRule.getValueType().equals("MNUM")) {
                                allItems.get(headerIndex).setDescription(value);
                            } else if (currentRule.getValueType().equals("LNUM")) {
                                // LNUM also drops leading whitespace, unlike MNUM and PARS.
                                allItems.get(lineIndex).setDescription(value.trim());
                            } else if (currentRule.getValueType().equals("PARS")) {
                                allItems.get(lineIndex).setDescription(value);
                            }

                            // Reset for each field so one field's error does not carry into the
                            // next row.
                            errorText = null;
                            if (validate) {
                                // The first matching branch decides. A "P" field is reported only
                                // when empty; a non-empty one goes on to its type check, and type
                                // checks skip empty values, so empty optional fields pass.
                                if (currentRule.getRequirement().equals("P") && value.equals("")) {
                                    errorText = application.getResources().getString(R.string.activity_inhouseviewer_error_mandatory_missing);
                                } else if (currentRule.getValueType().equals("GLN") && !value.equals("")) {
                                    if (!Validator.isValidGln(value)) {
                                        errorText = application.getResources().getString(R.string.activity_inhouseviewer_error_bad_gln);
                                    }
                                } else if (currentRule.getValueType().equals("Date") && !value.equals("")) {
                                    if (!Validator.isValidDate(value)) {
                                        errorText = application.getResources().getString(R.string.activity_inhouseviewer_error_bad_date);
                                    }
                                } else if (currentRule.getValueType().equals("DateTime") && !value.equals("")) {
                                    if (!Validator.isValidDateTime(value)) {
                                        errorText = application.getResources().getString(R.string.activity_inhouseviewer_error_bad_datetime);
                                    }
                                } else if (currentRule.getValueType().equals("Time") && !value.equals("")) {
                                    if (!Validator.isValidTime(value)) {
                                        errorText = application.getResources().getString(R.string.activity_inhouseviewer_error_bad_time);
                                    }
                                } else if (currentRule.getValueType().equals("Num") && !value.equals("")) {
                                    if (!Validator.isValidNumber(value)) {
                                        errorText = application.getResources().getString(R.string.activity_inhouseviewer_error_bad_num);
                                    }
                                }
                            }
                            if (errorText != null) {
                                // An error marks both the header and the line, the flags the
                                // selectable collectors and the error toggles filter on.
                                allItems.get(headerIndex).setHasError(true);
                                allItems.get(lineIndex).setHasError(true);
                            }
                            // A field row stores both parent positions, the rule id, the value and
                            // the error text, if any.
                            allItems.add(new JournalItem(
                                    2,
                                    allItems.size(),
                                    headerIndex,
                                    lineIndex,
                                    currentRule.getId(),
                                    value,
                                    errorText,
                                    false,
                                    false,
                                    false ,
                                    errorText!=null));

                        }
                        // text behind the last defined field
                        if (endColumn<lines[i].length()) {
                            // endColumn still holds the last rule's clamped end, so the rest of
                            // the line from there becomes one type 3 row. Example: a last rule
                            // ending at 20 on a 25-character line keeps characters 21 to 25. The
                            // last rule is taken in list order, and rest text that is only
                            // whitespace adds no row.
                            value = lines[i].substring(endColumn).replaceAll("\\s+$", "");
                            if(!value.equals("")) allItems.add(new JournalItem(
                                    3,
                                    allItems.size(),
                                    headerIndex,
                                    lineIndex,
                                    -1,
                                    value,
                                    null,
                                    false,
                                    false,
                                    false,
                                    false));
                        }
                    } else {
                        // A code with no rules flags only the line, not the header, and keeps the
                        // whole line as one type 3 row carrying the unknown-line error.
                        allItems.get(lineIndex).setHasError(true);
                        allItems.add(new JournalItem(
                                3,
                                allItems.size(),
                                headerIndex,
                                lineIndex,
                                -1,
                                lines[i],
                                application.getResources().getString(R.string.activity_inhouseviewer_error_unknown_line),
                                false,
                                false,
                                false,
                                true));
                    }

                }
            } catch (Exception e) {
                // Any exception stops the run; its message is logged and becomes the task result,
                // and onPostExecute shows it and discards the visible rows.
                FileLogger.logResourceWithSuffix(application,R.string.logmsg_inhouseviewer_messageanalyzeexception,e.getLocalizedMessage());
                return e.getLocalizedMessage();
            }
            // A null result tells onPostExecute that the analysis succeeded.
            return null;
        }

        @Override
        protected void  onPostExecute(final String errorText) {
            if (errorText == null) {
                // The snapshot matches what is already published, so the first computeDiff
                // compares against these rows rather than an empty list.
                previousItems.addAll(visibleItems);
            } else {
                errorMessage.setValue(errorText);
                visibleItems.clear();
                previousItems.clear();
            }
            // Set on both paths, so the count getters start reporting, with zero rows after an
            // error.
            analysisDone = true;
            loading.setValue(false);
            statusText.setValue("");
            // Tells observers to rebuild the view from getVisibleCount and getVisibleItem.
            getDataChangedData().setValue(true);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            statusText.setValue(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work: clearing everything lets a rerun
            // start empty, and analysisDone stays false until the rows are complete.
            analysisDone=false;
            allItems.clear();
            visibleItems.clear();
            previousItems.clear();

            compactView = repository.hasDuplicateSys();
            lines = repository.getContent().split("\n");
            loading.setValue(true);

        }
    }

}
