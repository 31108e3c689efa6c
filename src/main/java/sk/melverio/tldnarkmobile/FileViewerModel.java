/*
 * View model for viewing one file's text, either a sticker file or a client's outgoing file.
 * sendRequest serves content from FileCache when present and otherwise enqueues an HTTP request.
 * Its reply comes back through parseResponse, which checks action, status and identifiers, then
 * stores, caches and passes on the content. Both paths end in setText and repository.loadContent.
 * format switches single-line text between raw and a reformatted view. The search methods compute
 * match offsets in formattedText and attach background spans to the TextView's Spannable, keeping
 * matchPositions, matchSpans and currentMatch aligned by index.
 */
package sk.melverio.tldnarkmobile;

import android.app.Application;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONException;
import org.json.JSONObject;

import app.files.FileCache;
import sk.melverio.utils.log.FileLogger;

public class FileViewerModel extends BaseViewModel {

    private int clientId;
    private String fileName;
    /**
     * Raw file content, cut to AppSettings.fileBufferSize characters by setText.
     */
    private String text = "";
    /**
     * The text that search offsets are computed against. It equals text until format rewrites it.
     */
    private String formattedText ="";
    /**
     * Tracks whether formattedText currently differs from text, so the next format call can
     * restore the raw text.
     */
    private boolean isFormatted = false;
    private ArrayList<Integer> matchPositions = new ArrayList<>();
    /**
     * Entry i is the span drawn for the match at matchPositions[i]; both lists must stay the same
     * length and order.
     */
    private ArrayList<Object> matchSpans = new ArrayList<>();
    private int currentMatch = 0;
    private String searchText = "";
    private boolean truncated = false;
    Spannable spannable;
    /**
     * Any value above -1 selects sticker mode. That mode expects action get_file and an id field
     * and uses the sticker id as the cache key. Because an int field defaults to 0, sticker mode
     * is on unless this is set to -1 or lower.
     */
    private int stickerId;
    public DefinitionFileLoader repository;

    /**
     * Span added by highlightRange and removed again by clearHighlight.
     */
    Object currentSpan;

    public FileViewerModel(Application application) {
        super(application);
        repository = DefinitionFileLoader.getInstance(application);
    }

    /**
     * Inserts a newline after each apostrophe that is preceded by an even run of question marks,
     * including none. The lookbehind stops a match from starting inside such a run. For example,
     * A'B?'C??'D becomes A'⏎B?'C??'⏎D: the apostrophe after a single ? gets no break.
     */
    private boolean breakAfterQuotes(){

        formattedText = text.replaceAll("(?<![?])([?][?])*[']","$0\n");
        return true;
    }

    /**
     * Picks a format from how the raw text starts. UN gets line breaks after quotes, a leading
     * digit gets 128-character lines, and < gets XML indentation. Any other text is copied
     * unchanged and reported as not formatted. charAt(0) relies on format having rejected empty
     * text.
     */
    private boolean applyFormat(){
        boolean formatOk = false;
        if (text.startsWith("UN")) {
            formatOk = breakAfterQuotes();
        } else if (Character.isDigit(text.charAt(0))) {
            formatOk = splitIntoChunks();
        } else if (text.startsWith("<")) {
            formatOk = prettyPrintXml();
        } else {
            formattedText = text;
        }
        return  formatOk;
    }

    private boolean splitIntoChunks() {
        StringBuilder finalFormattedText = new StringBuilder();
        // Slices the text into 128-character pieces, each followed by a newline. For example, 300
        // characters give pieces 0-127, 128-255 and 256-299, for 303 characters in all.
        for (int i = 0; i < text.length(); i+=128) {
            finalFormattedText.append(text.substring(i,Math.min(text.length(),i+128)));
            finalFormattedText.append("\n");
        }
        formattedText = finalFormattedText.toString();
        return true;
    }

    private boolean prettyPrintXml(){
        StreamSource source = new StreamSource(new StringReader(text));
        StringWriter stringWriter = new StringWriter();
        StreamResult result = new StreamResult(stringWriter);
        TransformerFactory factory = TransformerFactory.newInstance();
        try {
            // keep external DTDs and stylesheets from being fetched
            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        } catch (IllegalArgumentException e) {
            // attributes not supported by this implementation
        }
        Transformer transformer ;
        try {
            // An identity transform re-serializes the XML with indentation of 2. Any failure,
            // including malformed XML, returns false and leaves formattedText as it was.
            transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(source, result);
        } catch (Exception e){
            return false;
        }

        formattedText = result.getWriter().toString();
        return true;
    }

    /**
     * Moves the current-match colour from one match to another. The old match goes back to the
     * colour all matches share, and the new one gets the current-match colour. The light-theme
     * negative literals have 0xFF as their top byte, so those colours are fully opaque.
     */
    private void highlightCurrentMatch(int oldPosition,int newPosition){
        int matchColorPrevious,matchColorCurrent;
        if (AppSettings.isDarkTheme() || AppSettings.isBlackTheme()){
            matchColorPrevious = 0x60ffeb3b;
            matchColorCurrent = 0x80ff5722;
        } else {
            matchColorPrevious = -0x63c;
            matchColorCurrent = -0x3380;
        }
        // remove previous match style
        spannable.removeSpan(matchSpans.get(oldPosition));
        // Inserting at the same index pushes the old span to index+1, and removing it there keeps
        // matchSpans aligned with matchPositions.
        matchSpans.add(oldPosition,new BackgroundColorSpan(matchColorPrevious));
        matchSpans.remove(oldPosition+1);
        spannable.setSpan(matchSpans.get(oldPosition), matchPositions.get(oldPosition),
                matchPositions.get(oldPosition) + searchText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // highlight current match
        spannable.removeSpan(matchSpans.get(newPosition));
        matchSpans.add(newPosition,new BackgroundColorSpan(matchColorCurrent));
        matchSpans.remove(newPosition+1);
        spannable.setSpan(matchSpans.get(newPosition), matchPositions.get(newPosition),
                matchPositions.get(newPosition) + searchText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    public int getMatchCount(){
        return matchPositions.size();
    }

    public Spannable getSpannable(){
        return spannable;
    }

    public String getSearchText(){
        return searchText;
    }

    public String getFormattedText(){
        return formattedText;
    }

    /**
     * Stops at the last match rather than wrapping around. With 3 matches at index 2, the index
     * goes to 3 and is clamped back to 2, so nothing is redrawn. With no matches it stays at 0 and
     * nothing is highlighted.
     */
    public void nextMatch(){
        int previousMatch = currentMatch;
        currentMatch++;
        if (currentMatch >= matchPositions.size()){
            currentMatch = Math.max(matchPositions.size()-1, 0);
        }
        if (previousMatch!=currentMatch){
            highlightCurrentMatch(previousMatch,currentMatch);
        }
    }


    public boolean isTruncated() {
        return truncated;
    }

    public boolean isSingleLine(){
        // Checks the raw text, not formattedText, so reformatted text does not make this false.
        return !text.contains("\n");
    }

    /**
     * Finds all case-insensitive occurrences of searchText in formattedText and gives each a
     * background span, with the first one in the current-match colour. It returns the number
     * found, or 0 for an empty search.
     */
    public int highlightMatches(TextView textView){
        resetMatches();
        if (searchText.equals("")){
            return 0;
        }
        int col1;
        int col2;
        if (AppSettings.isDarkTheme() || AppSettings.isBlackTheme()){
            col1 = 0x60ffeb3b;
            col2 = 0x80ff5722;
        } else {
            col1 = -0x63c;
            col2 = -0x3380;
        }
        // The TextView's text must already be Spannable; otherwise this cast throws.
        spannable = (Spannable) textView.getText();
        int position;
        String haystack = getFormattedText().toUpperCase();
        String needle = getSearchText().toUpperCase();
        int fromPos = 0;
        do {
            position = haystack.indexOf(needle,fromPos);
            if (position > -1) {
                matchPositions.add(position);
                // Advancing by one instead of the needle length counts overlapping matches.
                // Searching aa in aaa finds offsets 0 and 1.
                fromPos = position + 1;
                BackgroundColorSpan colorSpan = new BackgroundColorSpan(col1);
                matchSpans.add(colorSpan);
                spannable.setSpan(colorSpan, position,
                        position + searchText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } while (position > -1);
        if (matchPositions.size() > 0) {
            // highlight first match if any matches found
            spannable.removeSpan(matchSpans.get(0));
            // Same index swap as in highlightCurrentMatch, used so the first match starts as the
            // current one.
            matchSpans.add(0,new BackgroundColorSpan(col2));
            matchSpans.remove(1);
            spannable.setSpan(matchSpans.get(0), matchPositions.get(0),
                    matchPositions.get(0) + searchText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return matchPositions.size();
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    /**
     * The third argument is used as a length: the span covers start to start+end. For example,
     * start 10 and end 5 highlight offsets 10 to 15. A range outside the text makes setSpan throw,
     * and the method then returns false.
     */
    public boolean highlightRange(TextView textView, int start, int end){
        int colorRange;
        clearHighlight();
        if (AppSettings.isDarkTheme() || AppSettings.isBlackTheme()) {
            colorRange = 0xa01a237e;
        } else {
            colorRange = -0x442105;
        }
        spannable = (Spannable) textView.getText();
        currentSpan = new BackgroundColorSpan(colorRange);
        try {
            spannable.setSpan(currentSpan, start,
                end + start,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Content longer than AppSettings.fileBufferSize is cut to that length and marked truncated.
     * Any earlier formatting is dropped, so format starts again from the raw state.
     */
    public void setText(String text) {
        if (text.length() > AppSettings.fileBufferSize){
            setTruncated(true);
            text = text.substring(0,AppSettings.fileBufferSize);
        } else {
            setTruncated(false);
        }

        this.text = text;
        this.formattedText = text;
        isFormatted = false;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public void format(){
        // Empty content has nothing to format, and returning here also keeps applyFormat from
        // reading charAt(0) of an empty string.
        if (text.equals("")){
            return;
        }
        if (text==null){
            return ;
        }
        boolean formatOk = false;
        if (isFormatted){
            // A second call restores the raw text. formatOk stays false, so the call after that
            // formats again.
            formattedText=text;
        } else {
            if (!isSingleLine()) {
                // Text that already has line breaks is shown as is, and isFormatted is left
                // unchanged.
                return ;
            }
            formatOk = applyFormat();
        }
        isFormatted = formatOk;
    }

    @Override
    protected void onCleared() {
        // When the view model is discarded, HttpHelper's running flag is switched off and the
        // repository is reset.
        super.onCleared();
        HttpHelper.getInstance(application).setRunning(false);
        repository.reset();
    }

    @Override
    public void parseResponse(String jsonString) {


        // The previous content and search state are cleared before the response is checked, so an
        // error leaves an empty viewer.
        this.setText("");
        this.resetMatches();
        this.clearSearch();
        // finished is set before any validation, so every early return below still leaves it true.
        finished.setValue(true);
        Integer status;
        String action;
        // Stays -1 for the identifier not read in the current mode. So in client mode the sticker
        // check below passes only when stickerId is exactly -1, and in sticker mode the client
        // check passes only when clientId is -1.
        Integer stickerId = -1, responseClientId = -1;
        String fileName,content;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            if (!jsonObject.has("action")){
                FileLogger.logMessage(application, application
                    .getString(R.string.logmsg_error_parsing_file_missingparam) + "action");
                onError(application
                    .getString(R.string.logmsg_error_parsing_file_missingparam) + "action");
                return;
            }
            action = jsonObject.getString("action");
            if (!jsonObject.has("status")){
                FileLogger.logMessage(application, application
                    .getString(R.string.logmsg_error_parsing_file_missingparam) + "status");
                onError(application
                    .getString(R.string.logmsg_error_parsing_file_missingparam) + "status");
                return;
            }
            status = jsonObject.getInt("status");
        } catch (JSONException e) {
            FileLogger.logResourceWithSuffix(application, R.string.logmsg_error_parsing_file_exception, e.toString());
            onError(application.getString(R.string.logmsg_error_parsing_file_exception) + " " + e.toString());
            return;
        }
        // The response must name the action for the current mode: get_file when a sticker is set,
        // get_out_file otherwise.
        if (!action.equals(this.stickerId > -1 ? "get_file" : "get_out_file")){
            FileLogger.logMessage(application, application
                .getString(R.string.incorrect_action_in_response) + " " + action);
            onError(application
                .getString(R.string.incorrect_action_in_response) + " " + action);
            return;
        }
        if (status==HttpURLConnection.HTTP_OK){
            try {
                if (this.stickerId>-1){
                    if (!jsonObject.has("id")){
                        FileLogger.logMessage(application, application
                            .getString(R.string.logmsg_error_parsing_file_missingparam) + "id");
                        onError(application
                            .getString(R.string.logmsg_error_parsing_file_missingparam) + "id");
                        return;
                    }
                    stickerId = jsonObject.getInt("id");
                } else {
                    if (!jsonObject.has("c_id")){
                        FileLogger.logMessage(application, application
                            .getString(R.string.logmsg_error_parsing_file_missingparam) + "c_id");
                        onError(application
                            .getString(R.string.logmsg_error_parsing_file_missingparam) + "c_id");
                        return;
                    }
                    responseClientId = jsonObject.getInt("c_id");
                }

                if (!jsonObject.has("f_name")){
                    FileLogger.logMessage(application, application
                        .getString(R.string.logmsg_error_parsing_file_missingparam) + "f_name");
                    onError(application
                        .getString(R.string.logmsg_error_parsing_file_missingparam) + "f_name");
                    return;
                }
                fileName = jsonObject.getString("f_name");

                if (!jsonObject.has("f_content")){
                    FileLogger.logMessage(application, application
                        .getString(R.string.logmsg_error_parsing_file_missingparam) + "f_content");
                    onError(application
                        .getString(R.string.logmsg_error_parsing_file_missingparam) + "f_content");
                    return;
                }
                content = jsonObject.getString("f_content");
            } catch (JSONException e) {
                FileLogger.logResourceWithSuffix(application, R.string.logmsg_error_parsing_file_exception, e.toString());
                onError(application.getString(R.string.logmsg_error_parsing_file_exception) + " " + e.toString());
                return;
            }
            // The sticker, client and file name are compared with the requested ones only when
            // HttpHelper.online is set; otherwise the content is accepted without these checks.
            if (HttpHelper.online){
                if (this.stickerId != stickerId){
                    FileLogger.logMessage(application, application
                        .getString(R.string.logmsg_error_parsing_file_unequal_stickerid) + " ("
                        + this.stickerId+"/"+stickerId+")");
                    onError(application
                        .getString(R.string.logmsg_error_parsing_file_unequal_stickerid) + " ("
                        + this.stickerId+"/"+stickerId+")");
                    return;
                }

                if (this.clientId != responseClientId){
                    FileLogger.logMessage(application, application
                        .getString(R.string.logmsg_error_parsing_file_unequal_clientid) + " ("
                        + this.clientId+"/"+responseClientId+")");
                    onError(application
                        .getString(R.string.logmsg_error_parsing_file_unequal_clientid) + " ("
                        + this.clientId+"/"+responseClientId+")");
                    return;
                }
                if (!this.fileName.equals(fileName)){
                    FileLogger.logMessage(application, application
                        .getString(R.string.logmsg_error_parsing_file_unequal_filename) + " ("
                        + this.fileName+"/"+fileName+")");
                    onError(application
                        .getString(R.string.logmsg_error_parsing_file_unequal_filename) + " ("
                        + this.fileName+"/"+fileName+")");
                    return;
                }
            }
            // setText may truncate what is shown, but content is passed on in full below.
            setText(content);
            finished.setValue(true);
            FileLogger.logMessage(application,
                String.format(application.getResources().getString(R.string.activity_fileviewer_file_saved_to_cache),this.fileName));
            // The cache key follows the same mode rule as sendRequest, so a later open of the same
            // file is served from the cache.
            if (this.stickerId>-1){
                FileCache.writeCache(application,this.stickerId, this.fileName, content);
            } else {
                FileCache.writeCache(application,this.clientId, this.fileName, content);
            }
            setStatus("");
            repository.loadContent(content);

        } else if (status == HttpURLConnection.HTTP_NO_CONTENT) {
            FileLogger.logResource(application,R.string.activity_fileviewer_httperror204);
            onError(application
                .getString(R.string.activity_fileviewer_httperror204));
        } else if (status == HttpURLConnection.HTTP_FORBIDDEN  /* 403 */ ){
            // Security token (session) is expired
            FileLogger.logResource(application,R.string.logmsg_error_security_token_expired);
            // An expired session only raises tokenExpired; onError is not called.
            tokenExpired.setValue(true);
            return;
        } else {
            FileLogger.logMessage(application, application
                .getString(R.string.sticker_detail_incorrect_response) + " (code "+
                status + ")");
            onError(application
                .getString(R.string.sticker_detail_incorrect_response) + " (code "+
                status + ")");
            return;
        }
    }

    /**
     * A cache hit completes synchronously, with no request and none of the response checks. body,
     * description and streaming are used only on a miss.
     */
    @Override
    public void sendRequest(String body,String description,boolean streaming) {
        String content = stickerId>-1 ? FileCache.readCache(application,this.stickerId,this.fileName) :
            FileCache.readCache(application,this.clientId,this.fileName) ;
        if (content != null) {
            // file available in cache, using cached content
            setText(content);
            finished.setValue(true);
            setStatus("");
            repository.loadContent(content);
            FileLogger.logMessage(application,
                String.format(application.getResources().getString(R.string.activity_fileviewer_file_loaded_from_cache),fileName));
        } else {
            // file not found in cache; marked running before the request starts, since the
            // streaming read stops at once while the flag is off
            HttpHelper.getInstance(application).setRunning(true);
            HttpHelper.getInstance(application).enqueue(this, body,description,streaming);
        }
    }



    public void setView(TextView textView) {
        // Binds the spannable without searching, so later highlight calls have a target.
        spannable = (Spannable) textView.getText();
    }

    public void clearHighlight(){
        // currentSpan is set only by highlightRange, which also sets spannable, so spannable is
        // not null here. currentSpan is not cleared, so the same span may be removed again later.
        if (currentSpan != null){
            spannable.removeSpan(currentSpan);
        }
    }

    /**
     * Clears only the bookkeeping; spans already attached to the Spannable are not removed here.
     */
    public void resetMatches(){
        matchPositions.clear();
        matchSpans.clear();
        currentMatch = 0;
    }

    public void clearSearch(){
        searchText = "";
    }

    /**
     * Stops at the first match rather than wrapping around.
     */
    public void previousMatch(){
        int previousMatch = currentMatch;
        currentMatch--;
        if (currentMatch < 0){
            currentMatch = 0;
        }
        if (previousMatch!=currentMatch){
            highlightCurrentMatch(previousMatch,currentMatch);
        }
    }
    public String getPositionLabel(){
        if (matchPositions.size() > 0){
            // One-based for display: index 0 of 4 matches shows 1/4.
            return currentMatch+1 + "/" +matchPositions.size();
        } else {
            return "0/0";
        }
    }

    /**
     * Returns -1 when there are no matches; otherwise the start offset of the current match in
     * formattedText.
     */
    public int getCurrentMatchOffset(){
        if (matchPositions.size() == 0 || currentMatch >= matchPositions.size()){
            return -1;
        } else {
            return matchPositions.get(currentMatch);
        }
    }
}
