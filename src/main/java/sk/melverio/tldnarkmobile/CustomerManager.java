/*
 * Holds the customers the user can choose from in one process-wide instance, kept sorted by the
 * Customer ordering, along with the selected name and id. loadFromJson rebuilds the list from a
 * server reply and picks an initial selection. getNames, getCustomerIdAt and selectCustomer all
 * index the same sorted order, so a position taken from the names array maps back to the same
 * customer. Failure paths log a localized message and then either return it or return false.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.locale.LocaleHelper;
import sk.melverio.utils.log.FileLogger;

public class CustomerManager {
    //This is a thread-safe singleton
    private static volatile CustomerManager instance = null;
    /**
     * Sorted and de-duplicated by Customer.compareTo, so two customers with the same upper-cased
     * name and id count as one.
     */
    private TreeSet<Customer> customers;
    private String selectedName = "";
    /**
     * -1 means nothing is selected; 0 is the id of the synthetic all-customers entry.
     */
    private int selectedId = -1;
    private Context context=null;
    private CustomerManager(Context context) {
        this.context =context.getApplicationContext();
        LocaleHelper.setLocale(this.context);
        customers = new TreeSet<Customer>();
    }
    public static CustomerManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CustomerManager.class) {
                if (instance == null) {
                    instance = new CustomerManager(context);
                }
            }
        }
        return instance;
    }
    public boolean addCustomer(Customer customer) {

        if (customer == null) {
            FileLogger.logResource(this.context,R.string.logmsg_error_adding_customers_customerisnull);
            return false;
        }
        // Only negative ids are refused; id 0 passes, which the all-customers entry relies on.
        if (customer.getId() < 0) {
            FileLogger.logResource(this.context,R.string.logmsg_error_adding_customers_customeridiszero);
            return false;
        }
        if (customer.getName() == null || customer.getName().equals("")) {
            FileLogger.logResource(this.context,R.string.logmsg_error_adding_customers_customernameisnull);
            return false;
        }

        // add returns false when an entry with the same upper-cased name and id is already
        // present, e.g. "Acme"/5 after "ACME"/5.
        if (!customers.add(customer)) {
            FileLogger.logResourceWithSuffix(this.context,R.string.logmsg_error_parsing_customers_jsoncustomeralreadyexists,(customer.getId()+""));
            return false;
        }
        return true;
    }

    public String loadFromJson(String customerlistjson) {
        // Clearing first resets the selection to -1, and it stays -1 on every error return below.
        clear();

        if(customerlistjson==null || customerlistjson.equals("")) {
            FileLogger.logResource(this.context,R.string.logmsg_error_parsing_customers_jsonisnull );
            return this.context.getString(R.string.logmsg_error_parsing_customers_jsonisnull );
        }

        try {
            JSONObject rootOfJson = new JSONObject(customerlistjson);
            if (!rootOfJson.has("clients")) {
                FileLogger.logResource(this.context,R.string.logmsg_error_parsing_customers_jsondoesnotcontaincustomers );
                return this.context.getString(R.string.logmsg_error_parsing_customers_jsondoesnotcontaincustomers );
            }
            JSONArray jsonArray = rootOfJson.getJSONArray("clients");
            if (jsonArray == null || jsonArray.length() == 0) {
                FileLogger.logResource(this.context,R.string.logmsg_error_parsing_customers_jsoncustomerslengthiszero );
                return this.context.getString(R.string.logmsg_error_parsing_customers_jsoncustomerslengthiszero );
            }
            //Iterate over clients
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject child = jsonArray.getJSONObject(i);
                // Entries missing either key are skipped without a log. Entries that addCustomer
                // rejects are logged there, and the loop carries on.
                if (!child.has("c_name")) continue;
                if (!child.has("c_id")) continue;
                this.addCustomer(new Customer(child.getString("c_name"), child.getInt("c_id")));
            }
            if (customers.size() == 0) {
                FileLogger.logResource(this.context,R.string.logmsg_error_parsing_customers_jsoncustomerslengthiszero );
                return this.context.getString(R.string.logmsg_error_parsing_customers_jsoncustomerslengthiszero );
            } else if (customers.size() > 1) {
                if(!LoginManager.getInstance(this.context).isAdminAccess() || customers.size()<=1){
                    FileLogger.logResource(this.context,R.string.logmsg_error_parsing_customers_noadminmorecustomers );
                    return this.context.getString(R.string.logmsg_error_parsing_customers_noadminmorecustomers );
                }
                this.addCustomer(new Customer(" " + this.context.getString(R.string.customers_item_all), 0));
                selectedName=" " + this.context.getString(R.string.customers_item_all);
                selectedId=0;
            } else {
                //size==1 i.e. only one customer
                Customer customer = customers.first();
                // A single customer is selected directly, and no all-customers entry is added.
                selectedName = customer.getName();
                selectedId = customer.getId();
            }
        }catch (JSONException e) {
            FileLogger.logResourceWithSuffix(this.context,R.string.logmsg_error_parsing_customers_exception,e.toString());
            return this.context.getString(R.string.logmsg_error_parsing_customers_exception)+e.toString();
        }
        // An empty string tells the caller the load succeeded.
        return "";
    }
    public void clear(){
        this.customers.clear();
        this.selectedId=-1;
        this.selectedName="";
    }
    public int getCustomerIdAt(int position){
        // Positions index the sorted order. One at or past the end logs and yields 0, the same id
        // as the all-customers entry.
        if (position >= this.customers.size()) {
            FileLogger.logResource(this.context,R.string.logmsg_error_selecting_customer_indexoutofrange);
            return 0;
        }
        // Copies the whole set into a list on each call, so a lookup takes time linear in the
        // number of customers.
        return (new ArrayList<Customer>( this.getCustomerList())).get(position).getId();
    }
    public String getNameById(int id){
        for (Customer customer : customers) {
            if(customer.getId()==id){
                return customer.getName();
            }
        }
        return "";
    }
    /**
     * Returns the live set, so changes a caller makes alter this manager's list and bypass the
     * checks in addCustomer.
     */
    public TreeSet<Customer> getCustomers(){
        return this.customers;
    }
    public ArrayList<Customer> getCustomerList(){
        return new ArrayList<Customer>(customers);
    }
    public String[] getNames(){
        //Convert TreeSet to array
        String[] names = new String[customers.size()];
        int i = 0;
        for (Customer customer : customers) {
            names[i] = customer.getName();
            i++;
        }
        return names;
    }

    public int getSelectedId() {
        return selectedId;
    }
    public String getSelectedName(){
        return selectedName;
    }
    public void saveState(){
        LocaleHelper.setLocale(this.context);
    }

    public String selectCustomer(int position) {
        // Same range check as getCustomerIdAt, but here the message is returned and the current
        // selection is left unchanged.
        if(position>=customers.size()){
            FileLogger.logResource(this.context,R.string.logmsg_error_selecting_customer_indexoutofrange);
            return this.context.getString(R.string.logmsg_error_selecting_customer_indexoutofrange);
        }
        Customer customer= (new ArrayList<Customer>( this.getCustomerList())).get(position);
        selectedName = customer.getName();
        selectedId = customer.getId();
        return "";
    }
}
