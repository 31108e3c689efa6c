/*
 * Tests the rules of StickerList, LoginManager, CustomerManager and DbFilterManager directly with
 * JSON built in code, plus StickerAdapter rows and StickerDetailActivity for a sticker with fields
 * removed. sticker builds one complete record and page wraps records into a get_stickers reply
 * with its paging fields, so each test states only ids, offset, limit and total. The tests cover
 * merging pages, advancing the offset, detecting a changed list, the error messages, keeping the
 * login token and building the filter query.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the login and the sticker list rest on: reply parsing, paging and merging, the filter query. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // getInstance hands out shared objects, so each test first clears what an earlier test
        // left in the list and the login.
        StickerList.getInstance(context).reset();
        LoginManager.getInstance(context).reset();
    }

    /**
     * Every field is set, so a test can remove just the ones it probes. t_reg grows with the id
     * (id 9 gets 9000, id 10 gets 10000), f_name is "f" and p3 is "r", which the adapter test
     * reads back.
     */
    private static JSONObject sticker(int id) throws Exception {
        return new JSONObject().put("id", id).put("id_p", id).put("id_h", 1).put("t_reg", 1000L * id).put("t_last", 0).put("t_edi", 0)
                .put("sid", 1).put("rid", 2).put("sedid", "1").put("redid", "2").put("f_name", "f").put("f_size", 1).put("m_cnt", 1)
                .put("m_type", "ORDERS").put("e_type", "E").put("ich", "").put("ciph", 0).put("sign", 0).put("bill", 0).put("test", 0)
                .put("state", "SENT").put("l_state", "x").put("rule", 1).put("prty", 2).put("flag", "").put("cnt", 0).put("desc", "")
                .put("p1", " ").put("p2", "").put("p3", "r").put("p4", "");
    }

    /**
     * offset, limit and total_rec go into the reply as given, and each id becomes one sticker;
     * with no ids the stickers array is empty.
     */
    private static String page(int offset, int limit, int total, int... ids) throws Exception {
        JSONArray list = new JSONArray();
        for (int id : ids) list.put(sticker(id));
        return new JSONObject().put("action", "get_stickers").put("status", 200).put("total_rec", total)
                .put("limit", limit).put("offset", offset).put("stickers", list).toString();
    }

    @Test
    public void pagesMergeAndTheOffsetAdvancesOnlyOnUsablePages() throws Exception {
        StickerList list = StickerList.getInstance(context);
        // First page: offset 0, limit 2, total 3, stickers 5 and 4, so the next offset becomes 0 +
        // 2 = 2 and nothing counts as changed yet.
        assertEquals("", list.parseJson(page(0, 2, 3, 5, 4)));
        assertEquals(2, list.getNextOffset());
        assertFalse(list.isChanged());
        // The page at offset 2 repeats sticker 4 and adds 3: the size is 3, not 4, isChanged turns
        // true, and the offset still advances to 4.
        assertEquals("", list.parseJson(page(2, 2, 3, 3, 4)));
        assertEquals("a sticker already held is not added twice", 3, list.size());
        assertTrue("and it tells that the server's list changed", list.isChanged());
        assertEquals(4, list.getNextOffset());
        assertEquals(3, list.getTotalRecords());
        // A page at offset 4 with no stickers is parsed without moving the offset.
        list.parseJson(page(4, 2, 3));
        assertEquals("an empty page keeps the offset", 4, list.getNextOffset());
        list.reset();
        list.parseJson(page(0, 2, 2, 9, 10));
        // Sticker 9 is sent first, yet 10 ends at index 0, as the message says.
        assertEquals("journal 10 is newer than journal 9", 10, list.getSticker(0).getId().intValue());
    }

    @Test
    public void aStickerWithoutTypeStateOrRecipientShowsInTheRowsAndTheDetail() throws Exception {
        // A built MainActivity gives the adapter a real RecyclerView parent to inflate rows into.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject bare = sticker(7);
        // Removing m_type, state and rid checks that the rows and the detail still bind with these
        // absent.
        bare.remove("m_type");
        bare.remove("state");
        bare.remove("rid");
        StickerList.getInstance(context).parseJson(new JSONObject(page(0, 1, 1)).put("stickers", new JSONArray().put(bare)).toString());
        // Admin access and two loaded clients make the row text depend on which client is
        // selected.
        LoginManager.getInstance(context).parseLoginResponse("{\"admin_access\":true,\"security_token\":\"t\"}");
        CustomerManager customers = CustomerManager.getInstance(context);
        customers.loadFromJson("{\"clients\":[{\"c_name\":\"A\",\"c_id\":1},{\"c_name\":\"B\",\"c_id\":2}]}");
        StickerAdapter adapter = new StickerAdapter(main);
        RecyclerView parent = main.findViewById(R.id.rvMainActivityRecyclerView1);
        // View type 2 is the folded row here and type 3 the unfolded one.
        StickerAdapter.StickerViewHolder folded = adapter.onCreateViewHolder(parent, 2);
        adapter.onBindViewHolder(folded, 0);
        assertEquals("with all clients, no state reads as an empty one: the file", "r", folded.fileText.getText().toString());
        // Selecting client 1 switches the folded row's file text from the p3 value "r" to the
        // f_name value "f".
        customers.selectCustomer(1);
        adapter.onBindViewHolder(folded, 0);
        assertEquals("no recipient is not the chosen client: the category", "f", folded.fileText.getText().toString());
        StickerAdapter.StickerViewHolder unfolded = adapter.onCreateViewHolder(parent, 3);
        adapter.onBindViewHolder(unfolded, 0);
        assertEquals("f", unfolded.senderFileText.getText().toString());
        // The detail screen gets position 0 through the "sticker_position" extra and shows the
        // same sticker's file name.
        StickerDetailActivity detail = Robolectric.buildActivity(StickerDetailActivity.class,
                new Intent(context, StickerDetailActivity.class).putExtra("sticker_position", 0)).setup().get();
        assertEquals("f", ((TextView) detail.findViewById(R.id.tvStickerDetailSendersFileName1)).getText().toString());
    }

    @Test
    public void aReplyWithoutTotalOrStickersIsAnError() throws Exception {
        StickerList list = StickerList.getInstance(context);
        JSONObject reply = new JSONObject(page(0, 2, 1, 1));
        reply.remove("total_rec");
        // Without total_rec the returned message ends with that key name.
        assertTrue(list.parseJson(reply.toString()).endsWith("total_rec"));
        reply = new JSONObject(page(0, 2, 1, 1));
        reply.remove("stickers");
        assertEquals(context.getString(R.string.logmsg_error_parsing_stickers_jsondoesnotcontainstickers), list.parseJson(reply.toString()));
    }

    @Test
    public void loginReplyKeepsTokenAndAdminFlagAndNamesWhatIsMissing() throws Exception {
        LoginManager login = LoginManager.getInstance(context);
        assertEquals("", login.parseLoginResponse("{\"security_token\":\"abc\",\"admin_access\":true}"));
        assertTrue(login.hasSecurityToken());
        assertTrue(login.isAdminAccess());
        // A reply without security_token returns the missing-token message and also clears the
        // token kept from the previous call.
        assertEquals(context.getString(R.string.logmsg_error_parsing_login_secutirytokenismissing),
                login.parseLoginResponse("{\"admin_access\":false}"));
        assertFalse("a failed reply drops the old token", login.hasSecurityToken());
        // An empty string gets the same message as a null reply.
        assertEquals(context.getString(R.string.logmsg_error_parsing_login_jsonisnull), login.parseLoginResponse(""));
    }

    @Test
    public void filterBuildsTheQueryAndItsCaption() throws Exception {
        DbFilterManager filter = DbFilterManager.getInstance(context);
        // The filter takes eight pairs of an enabled flag and a value; only the first (sid 104),
        // the fifth (message type INVOIC) and the seventh (state 6) are enabled.
        filter.buildFilter(new DbFilterManager.DbFilter(true, 104, false, 0, false, 0, false, 0,
                true, "INVOIC", false, 0, true, 6, false, ""));
        JSONObject query = filter.getJson();
        assertEquals(104, query.getInt("sid"));
        assertEquals("INVOIC", query.getString("m_type"));
        assertEquals(6, query.getInt("state"));
        // Keys the filter does not enable, such as rid here, stay out of the query.
        assertFalse(query.has("rid"));
        // The caption names the state by its entry at index 6 of the stickerstates array.
        assertTrue(filter.getText(), filter.getText().contains(context.getResources().getStringArray(R.array.stickerstates)[6]));
        assertFalse(filter.hasTimeFrom());
    }
}
