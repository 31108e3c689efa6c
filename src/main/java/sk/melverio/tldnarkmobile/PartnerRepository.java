/*
 * Keeps one process-wide set of partners, each a name and a positive id, and answers name and id
 * lookups for lists and row labels. Partners come from the customer list through loadPartners or
 * from a JSON reply through parsePartners. Both feed addPartner, which validates each entry and
 * drops duplicates. The set is sorted by PartnerEntry's key, the upper-cased name and then the id
 * as text, so of two partners named "X", id 12 sorts before id 9. parsePartners also copies the
 * set into partnerList, which getPartnerNames reads; the other lookups read the live set.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.locale.LocaleHelper;
import sk.melverio.utils.log.FileLogger;

public class PartnerRepository {

    /**
     * volatile so that the double-checked lookup in getInstance sees a fully built instance.
     */
    private static volatile PartnerRepository instance = null;

    private Context context = null;

    /**
     * Holds the application context rather than the one passed in, and LocaleHelper.setLocale runs
     * on it before any message text is fetched.
     */
    private PartnerRepository(Context context) {
        this.context = context.getApplicationContext();
        LocaleHelper.setLocale(this.context);
        partnerSet = new TreeSet<>();
    }

    /**
     * The first caller's context creates the instance, and contexts passed later are ignored.
     */
    public static PartnerRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (PartnerRepository.class) {
                if (instance == null) {
                    instance = new PartnerRepository(context);
                }
            }
        }
        return instance;
    }

    private TreeSet<PartnerEntry> partnerList;
    private TreeSet<PartnerEntry> partnerSet;

    public void loadPartners() {
        for(Customer entry: CustomerManager.getInstance(context).getCustomers()) {
            addPartner(new PartnerEntry(entry.getName(), entry.getId()));
        }
    }

    /**
     * Returns false and logs one reason when the entry is null, its id is zero or negative, its
     * name is null or empty, or an equal entry is already present. Names compare without regard to
     * case, so "abc" 12 added after "ABC" 12 is rejected.
     */
    public boolean addPartner(PartnerEntry entry) {
        if(entry == null) {
            FileLogger.logResource(context, R.string.logmsg_error_adding_partners_partnerisnull);
            return false;
        }
        if(entry.getId() <= 0) {
            FileLogger.logResource(context, R.string.logmsg_error_adding_partners_partneridiszero);
            return false;
        }
        if(entry.getName() == null || entry.getName().equals("")) {
            FileLogger.logResource(context, R.string.logmsg_error_adding_partners_partnernameisnull);
            return false;
        }
        if(!partnerSet.add(entry)) {
            FileLogger.logResourceWithSuffix(context, R.string.logmsg_error_parsing_partners_jsonpartneralreadyexists, entry.getId() + "");
            return false;
        }
        return true;
    }

    /**
     * Returns "" on success and a localized message otherwise. The set is cleared first, so a
     * failure leaves it empty or partly filled while partnerList keeps its previous copy. Array
     * items lacking p_name or p_id are skipped, and a value of the wrong type throws
     * JSONException, which ends parsing.
     */
    public String parsePartners(String jsonString) {
        clearPartners();
        if(jsonString == null || jsonString.equals("")) {
            FileLogger.logResource(context, R.string.logmsg_error_parsing_partners_jsonisnull);
            return context.getString(R.string.logmsg_error_parsing_partners_jsonisnull);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(!jsonObject.has("partners")) {
                FileLogger.logResource(context, R.string.logmsg_error_parsing_partners_jsondoesnotcontainpartners);
                return context.getString(R.string.logmsg_error_parsing_partners_jsondoesnotcontainpartners);
            }
            JSONArray partnersArray = jsonObject.getJSONArray("partners");
            // An empty array is logged but counted as success, leaving partnerList empty too.
            if( partnersArray == null || partnersArray.length() <= 0 ) {
                FileLogger.logResource(context, R.string.logmsg_error_parsing_partners_jsonpartnerslengthiszero);
                partnerList = (TreeSet<PartnerEntry>) partnerSet.clone();
                return "";
            }
            for(int i = 0; i < partnersArray.length(); i++) {
                JSONObject partnerObject = partnersArray.getJSONObject(i);
                if(partnerObject.has("p_name") && partnerObject.has("p_id")) {
                    addPartner(new PartnerEntry(partnerObject.getString("p_name"), partnerObject.getInt("p_id")));
                }
            }
            // A copy, so a later clearPartners or addPartner does not change the names
            // getPartnerNames returns.
            partnerList = (TreeSet<PartnerEntry>) partnerSet.clone();
            return "";
        } catch (JSONException e) {
            FileLogger.logResourceWithSuffix(context, R.string.logmsg_error_parsing_partners_exception, e.toString());
            return context.getString(R.string.logmsg_error_parsing_partners_exception) + e.toString();
        }
    }

    public void clearPartners() {
        partnerSet.clear();
    }

    public String[] getPartnerNames() {
        String[] a =new String[partnerList.size()];
        int i = 0;
        for(PartnerEntry entry: partnerList) {
            a[i] = entry.getName();
            i++;
        }
        return  a;
    }

    /**
     * Exact, case-sensitive match taken in sort order; 0 means no partner has that name.
     */
    public int getIdByName(String name) {
        int i = 0;
        for(PartnerEntry  entry: partnerSet) {
            if(entry.getName().equals(name)) {
                return entry.getId();
            }
        }
        return i;
    }

    /**
     * Returns "" when no partner has the id, and the first match in sort order otherwise.
     */
    public String getNameById(int id) {
        String name = "";
        for(PartnerEntry  entry: partnerSet) {
            if(entry.getId() == id) {
                name = entry.getName();
                break;
            }
        }
        if(name != null)
            return name;
        else return "";
    }

    /**
     * Slot 0 holds the "---" placeholder, so the partner at set position k lands at index k + 1;
     * it reads the live set, not partnerList.
     */
    public String[] getPartnerNamesWithDefault() {
        String[] a =new String[partnerSet.size() + 1];
        int i = 1;
        a[0] = "---";
        for(PartnerEntry entry: partnerSet) {
            a[i] = entry.getName();
            i++;
        }
        return  a;
    }

    public void reset() {
        LocaleHelper.setLocale(context);
    }
}
