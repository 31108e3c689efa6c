/*
 * Collects sticker entries from paged server JSON into one ordered set, plus a list copied from it
 * for access by position. parseJson reads the paging fields, turns each top-level sticker and each
 * of its children into a JournalEntry, adds them to the set through addSticker, then rebuilds the
 * list and advances nextOffset by the page limit. Because the list holds the same objects as the
 * set, shown and unfolded flags changed by toggleSticker, toggleGroup, unfoldAll and showChildren
 * are seen through both. The changed flag records duplicate entries or a repeated first id on
 * later pages and is cleared only by reset.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.locale.LocaleHelper;
import app.time.TimeUtils;
import sk.melverio.utils.log.FileLogger;

public class StickerList {
    /**
     * Single instance, volatile for the double-checked locking in getInstance.
     */
    private static volatile StickerList instance = null;

    /**
     * Ordered by JournalEntry's own ordering; an entry comparing equal to one already present is
     * not added again.
     */
    private TreeSet<JournalEntry> stickerSet;
    /**
     * Copy of stickerSet in set order, rebuilt near the end of parseJson; positions used by
     * getSticker, toggleSticker, toggleGroup and mapToVisibleIndex refer to it.
     */
    private ArrayList<JournalEntry> stickerList;
    private Integer totalRecords;
    private Integer limit;
    private Integer offset;
    /**
     * Offset for the next page request: 0 at start and after reset, then offset plus limit of the
     * last page read without a fatal error.
     */
    private Integer nextOffset;
    private boolean changed = false;
    private Context context = null;

    /**
     * Milliseconds from TimeUtils.nowMillis taken when parseJson starts; 0 after reset.
     */
    private long loadTime = 0;

    private StickerList(Context ctx) {
        context = ctx.getApplicationContext();
        LocaleHelper.setLocale(context);
        stickerSet = new TreeSet<>();
        stickerList = new ArrayList<>();
        nextOffset = 0;
    }

    /**
     * Rejects null entries and ids that are null, zero or negative, logging each case. When the
     * set already holds an equal entry the new one is dropped, the existing one is kept and
     * changed is set; that case is logged only in developer mode.
     */
    private boolean addSticker(JournalEntry s) {
        if (s == null) {
            FileLogger.logResource(context, R.string.logmsg_error_adding_stickers_stickerisnull);
            return false;
        } else if (s.getId() == null || s.getId() <= 0) {
                FileLogger.logResource(context, R.string.logmsg_error_adding_stickers_stickeridisnull);
                return false;
        }
        boolean ret = stickerSet.add(s);
        if (!ret) {
            changed = true;
            if (AppSettings.developerMode) {
                FileLogger.logMessage(context, String.format(context.getString(R.string.logmsg_error_adding_stickers_stickerexists), s.getId()));
            }
        }
        return ret;
    }

    /**
     * Only the first caller's context is used, reduced to the application context in the
     * constructor.
     */
    public static StickerList getInstance(Context context) {
        if (instance == null) {
            synchronized (StickerList.class) {
                if (instance == null) {
                    instance = new StickerList(context);
                }
            }
        }
        return instance;
    }

    // Parses one page of stickers (with their children) from the server's JSON.
    // Returns an error message, or an empty string when the page was read.
    public String parseJson(String json) {
        // Set before any check, so a failed parse still updates the load time.
        loadTime = TimeUtils.nowMillis();
        String error = "";
        JSONArray stickers = null;
        boolean fatalError = false;
        Integer firstId = null;

        if (json != null && !json.equals("")) {
            try {
                JSONObject root = new JSONObject(json);
                // Each paging field is stored before its null check, so a missing key leaves that
                // field null, keeps fields read before it, and returns before the list or
                // nextOffset change.
                totalRecords = JsonRequests.getIntOrNull(root, "total_rec");
                if (totalRecords == null) {
                    FileLogger.logMessage(context, context.getString(R.string.logmsg_error_parsing_stickers_missingparam)+"total_rec");
                    return context.getString(R.string.logmsg_error_parsing_stickers_missingparam)+"total_rec";
                }
                limit = JsonRequests.getIntOrNull(root, "limit");
                if (limit == null) {
                    FileLogger.logMessage(context, context.getString(R.string.logmsg_error_parsing_stickers_missingparam)+"limit");
                    return context.getString(R.string.logmsg_error_parsing_stickers_missingparam)+"limit";
                }
                offset = JsonRequests.getIntOrNull(root, "offset");
                if (offset == null) {
                    FileLogger.logMessage(context, context.getString(R.string.logmsg_error_parsing_stickers_missingparam)+"offset");
                    return context.getString(R.string.logmsg_error_parsing_stickers_missingparam)+"offset";
                }
                // The outbox count is passed on even when the key is absent, in which case
                // setCount receives null.
                CountBadge.getInstance(context).setCount(JsonRequests.getIntOrNull(root, "count_outbox"));
                if (!root.has("stickers")) {
                    FileLogger.logResource(context, R.string.logmsg_error_parsing_stickers_jsondoesnotcontainstickers);
                    return context.getString(R.string.logmsg_error_parsing_stickers_jsondoesnotcontainstickers);
                }
                stickers = root.getJSONArray("stickers");
                if (stickers != null && stickers.length()>0) {
                    for (int i = 0; i < stickers.length(); i++) {
                        JSONObject stickerObject = stickers.getJSONObject(i);
                        Integer id = JsonRequests.getIntOrNull(stickerObject, "id");
                        Integer ip = JsonRequests.getIntOrNull(stickerObject, "id_p");
                        Integer ih = JsonRequests.getIntOrNull(stickerObject, "id_h");
                        Long t_reg = JsonRequests.getLongOrNull(stickerObject, "t_reg");
                        Long t_last = JsonRequests.getLongOrNull(stickerObject, "t_last");
                        Long t_edi = JsonRequests.getLongOrNull(stickerObject, "t_edi");
                        Integer sid = JsonRequests.getIntOrNull(stickerObject, "sid");
                        Integer rid = JsonRequests.getIntOrNull(stickerObject, "rid");
                        String sedid = JsonRequests.getStringOrNull(stickerObject, "sedid");
                        String redid = JsonRequests.getStringOrNull(stickerObject, "redid");
                        String fname = JsonRequests.getStringOrNull(stickerObject, "f_name");
                        Integer fsize = JsonRequests.getIntOrNull(stickerObject, "f_size");
                        Integer mcnt = JsonRequests.getIntOrNull(stickerObject, "m_cnt");
                        String mtype = JsonRequests.getStringOrNull(stickerObject, "m_type");
                        String etype = JsonRequests.getStringOrNull(stickerObject, "e_type");
                        String ich = JsonRequests.getStringOrNull(stickerObject, "ich");
                        Integer ciph = JsonRequests.getIntOrNull(stickerObject, "ciph");
                        Integer sign = JsonRequests.getIntOrNull(stickerObject, "sign");
                        Integer bill = JsonRequests.getIntOrNull(stickerObject, "bill");
                        Integer test = JsonRequests.getIntOrNull(stickerObject, "test");
                        String state = JsonRequests.getStringOrNull(stickerObject, "state");
                        String lstate = JsonRequests.getStringOrNull(stickerObject, "l_state");
                        Integer rule = JsonRequests.getIntOrNull(stickerObject, "rule");
                        Integer prty = JsonRequests.getIntOrNull(stickerObject, "prty");
                        String desc = JsonRequests.getStringOrNull(stickerObject, "desc");
                        String flag = JsonRequests.getStringOrNull(stickerObject, "flag");
                        Integer cnt = JsonRequests.getIntOrNull(stickerObject, "cnt");
                        String p1 = JsonRequests.getStringOrNull(stickerObject, "p1");
                        String p2 = JsonRequests.getStringOrNull(stickerObject, "p2");
                        String p3 = JsonRequests.getStringOrNull(stickerObject, "p3");
                        String p4 = JsonRequests.getStringOrNull(stickerObject, "p4");
                        boolean hasChildren = stickerObject.has("child");
                        // Top-level entry: the last two arguments are whether a child array exists
                        // and false for not being a child.
                        addSticker(new JournalEntry(id, ip, ih, t_reg, t_last, t_edi, sid, rid, sedid, redid, fname, fsize, mcnt, mtype, etype, ich, ciph, sign, bill, test, state, lstate, rule, prty, flag, cnt, desc, p1, p2, p3, p4, hasChildren, false));
                        if (i == 0) {
                            // Only the first top-level sticker of the page is remembered, for the
                            // repeated-page check after the loop.
                            firstId = JsonRequests.getIntOrNull(stickerObject, "id");
                        }
                        if (stickerObject.has("child")) {
                            JSONArray childArray = stickerObject.getJSONArray("child");
                            if (childArray != null && childArray.length() > 0) {
                                for (int j = 0; j < childArray.length(); j++) {
                                    JSONObject child = childArray.getJSONObject(j);
                                    id = JsonRequests.getIntOrNull(child, "id");
                                    ip = JsonRequests.getIntOrNull(child, "id_p");
                                    ih = JsonRequests.getIntOrNull(child, "id_h");
                                    t_reg = JsonRequests.getLongOrNull(child, "t_reg");
                                    t_last = JsonRequests.getLongOrNull(child, "t_last");
                                    t_edi = JsonRequests.getLongOrNull(child, "t_edi");
                                    sid = JsonRequests.getIntOrNull(child, "sid");
                                    rid = JsonRequests.getIntOrNull(child, "rid");
                                    sedid = JsonRequests.getStringOrNull(child, "sedid");
                                    redid = JsonRequests.getStringOrNull(child, "redid");
                                    fname = JsonRequests.getStringOrNull(child, "f_name");
                                    fsize = JsonRequests.getIntOrNull(child, "f_size");
                                    mcnt = JsonRequests.getIntOrNull(child, "m_cnt");
                                    mtype = JsonRequests.getStringOrNull(child, "m_type");
                                    etype = JsonRequests.getStringOrNull(child, "e_type");
                                    ich = JsonRequests.getStringOrNull(child, "ich");
                                    // cipher, signature, billing and test flags are taken from the parent sticker
                                    ciph = JsonRequests.getIntOrNull(stickerObject, "ciph");
                                    sign = JsonRequests.getIntOrNull(stickerObject, "sign");
                                    bill = JsonRequests.getIntOrNull(stickerObject, "bill");
                                    test = JsonRequests.getIntOrNull(stickerObject, "test");
                                    state = JsonRequests.getStringOrNull(child, "state");
                                    lstate = JsonRequests.getStringOrNull(child, "l_state");
                                    rule = JsonRequests.getIntOrNull(child, "rule");
                                    prty = JsonRequests.getIntOrNull(child, "prty");
                                    desc = JsonRequests.getStringOrNull(child, "desc");
                                    flag = JsonRequests.getStringOrNull(child, "flag");
                                    cnt = JsonRequests.getIntOrNull(child, "cnt");
                                    p1 = JsonRequests.getStringOrNull(child, "p1");
                                    p2 = JsonRequests.getStringOrNull(child, "p2");
                                    p3 = JsonRequests.getStringOrNull(child, "p3");
                                    p4 = JsonRequests.getStringOrNull(child, "p4");
                                    // Each child becomes its own flat entry, marked as a child
                                    // without children of its own; its place among the entries is
                                    // decided by the set's ordering, not by this loop.
                                    addSticker(new JournalEntry(id, ip, ih, t_reg, t_last, t_edi, sid, rid, sedid, redid, fname, fsize, mcnt, mtype, etype, ich, ciph, sign, bill, test, state, lstate, rule, prty, flag, cnt, desc, p1, p2, p3, p4, false, true));
                                }
                            }
                        }
                    }
                } else {
                    // An empty stickers array sets fatalError, so nextOffset does not advance, yet
                    // error stays empty and the caller gets the same empty string as for a page
                    // that was read.
                    FileLogger.logResource(context, R.string.logmsg_error_parsing_stickers_jsonstickerslengthiszero);
                    fatalError = true;
                }
            } catch (JSONException e) {
                FileLogger.logResourceWithSuffix(context, R.string.logmsg_error_parsing_stickers_exception, e.toString());
                error = context.getString(R.string.logmsg_error_parsing_stickers_exception)+e.toString();
                fatalError = true;
            }
        } else {
            FileLogger.logResource(context, R.string.logmsg_error_parsing_stickers_jsonisnull);
            return context.getString(R.string.logmsg_error_parsing_stickers_jsonisnull);
        }
        int stickerCount = 0;
        int actualLimit = 0;
        if (stickers != null) {
            stickerCount = stickers.length();
            actualLimit = limit;
        }
        // Rebuilt from the whole set, so the list holds every page read since the last reset, not
        // just this one.
        stickerList = new ArrayList<JournalEntry>(stickerSet);
        if (!fatalError) {
            // Example: offset 40 and limit 20 make the next request start at 60.
            nextOffset = offset + limit;
        }

        // Checked on later pages only; getSticker(0) reads the list just rebuilt, so the new
        // page's first id is compared with the first entry across all pages.
        if (offset != null && offset>0) {
            JournalEntry firstInList = getSticker(0);
            // a later page starting with the current first sticker marks the list as changed
            if ((firstInList != null) && (firstId != null) && (firstInList.getId().intValue() == firstId.intValue())) {
                changed = true;
            }
        }
        return error;
    }

    public void toggleSticker(int position) {
        // The position indexes the list and must lie between 0 and size minus one, or
        // ArrayList.get throws.
        JournalEntry s = stickerList.get(position);
        s.setUnfolded(!s.isUnfolded());
    }

    /**
     * Toggles the shown flag of every child whose parent id equals the id of the
     * entry at this position. Returned positions count through the set's order, which matches
     * stickerList only while the list is rebuilt from that set.
     */
    public ArrayList<Integer> toggleGroup(int position) {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        JournalEntry s = stickerList.get(position);
        // Unboxes the id; addSticker keeps entries with a null id out of the set, so this cannot
        // meet one.
        int groupId = s.getId();
        int i=0;
        for (JournalEntry sj : stickerSet) {
            if (sj.isChild() && sj.getParentId() == groupId) {
                sj.setShown(!sj.isShown());
                ret.add(i);
            }
            // Advances for every entry, matching or not, so returned values are positions among
            // all entries, hidden ones included; mapToVisibleIndex converts such a position.
            i++;
        }
        return ret;
    }

    /**
     * Returns to the empty state with numeric fields set to 0 rather than null, so getTotalRecords
     * can unbox after a reset.
     */
    public void reset() {
        changed = false;
        loadTime = 0;
        totalRecords = 0;
        limit = 0;
        offset = 0;
        stickerSet.clear();
        stickerList.clear();
        nextOffset = 0;
    }

    // Lowers the index by every entry before it that is not shown; never below 0.
    public int mapToVisibleIndex(int indexAll) {
        // Example: indexAll 3 with entries 0 and 2 hidden gives 3 minus 2, which is 1. It reads
        // stickerList, so indexAll may not exceed the list size.
        int ret = indexAll;
        for(int j=0; j<indexAll; j++) {
            if (!stickerList.get(j).isShown()) {ret--;}
        }
        if (ret<0) {ret=0;}
        return ret;
    }

    /**
     * Equals the list size right after parseJson, since the list is copied from the set.
     */
    public int size() {
        return stickerSet.size();
    }

    /**
     * Counts entries with the shown flag set.
     */
    public int countShown() {
        int count = 0;
        for (JournalEntry s : stickerSet) {
            if (s.isShown()) {
                count++;
            }
        }
        return count;
    }

    public long getLoadTime() {
        return loadTime;
    }


    /**
     * Counts entries that are not children.
     */
    public int countParents() {
        int count = 0;
        for (JournalEntry s : stickerSet) {
            if (!s.isChild()) {
                count++;
            }
        }
        return count;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    public JournalEntry getSticker(int position) {
        // Positions outside the list, or any position on an empty list, return null instead of
        // throwing.
        if (stickerList.size() == 0 || position<0 || position>=stickerList.size()) {
            return null;
        }
        return stickerList.get(position);
    }

    /**
     * Unboxes totalRecords, which is null before the first reset or parse and after a parse that
     * lacked total_rec; in those cases this throws.
     */
    public int getTotalRecords() {
        return totalRecords;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Re-applies the locale so later getString calls for log and error messages use the current
     * language.
     */
    public void refreshCache() {
        LocaleHelper.setLocale(context);
    }

    /**
     * Covers children as well as top-level entries.
     */
    public void unfoldAll(boolean unfolded) {
        for (JournalEntry s : stickerSet) {
            s.setUnfolded(unfolded);
        }
    }

    /**
     * Sets the shown flag on all children and returns their positions in set order.
     */
    public ArrayList<Integer> showChildren(boolean shown) {
        // Positions count every entry in set order, so they index the full list rather than the
        // visible rows.
        ArrayList<Integer> ret = new ArrayList<>();
        int i = 0;
        for (JournalEntry s : stickerSet) {
            if (s.isChild()) {
                s.setShown(shown);
                ret.add(i);
            }
            i++;
        }
        return ret;
    }

}
