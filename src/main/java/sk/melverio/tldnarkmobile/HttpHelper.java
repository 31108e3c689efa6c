package sk.melverio.tldnarkmobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import app.common.util.json.JsonUtils;
import app.locale.LocaleHelper;
import sk.melverio.utils.log.FileLogger;

public class HttpHelper
{
    // false returns mock responses instead of contacting the server
    public static boolean online = true;

    private static volatile HttpHelper instance = null;
    private Context context = null;
    private ArrayList<QueuedRequest> queue;
    private AtomicBoolean running = new AtomicBoolean(false);

    // callback interface
    public interface ResponseListener
    {
        void setLoading(boolean loading);
        void setStatus(String text);
        void onResponse(int status, String message, String content);
        void onError(String err);
    }

    private class QueuedRequest
    {
        private String body;
        private String description;
        private ResponseListener callback;
        private boolean streaming;

        public QueuedRequest(ResponseListener callback, String body, String description, boolean streaming)
        {
            super();
            this.callback = callback;
            this.body = body;
            this.description = description;
            this.streaming = streaming;
        }
    }

    private HttpHelper(Context context)
    {
        this.context = context.getApplicationContext();
        LocaleHelper.setLocale(this.context);

        // create list of requests
        queue = new ArrayList<>();

        LocaleHelper.setLocale(this.context);
    }

    public static HttpHelper getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (HttpHelper.class)
            {
                if (instance == null)
                {
                    instance = new HttpHelper(context);
                }
            }
        }
        return instance;
    }

    // add a POST request to the queue, start processing if it is the only one
    public void enqueue(ResponseListener listener, String body, String description, boolean streaming)
    {
        queue.add(new QueuedRequest(listener, body, description, streaming));
        FileLogger.logMessage(context, context.getString(R.string.logmsg_httphelper_addrequesttoqueue) + " " + description);

        if (queue.size() == 1)
        {
            // start the http request
            new RequestTask().execute();
        }
    }

    // stop receiving, cancel all pending requests
    public void cancelAll()
    {
        queue.clear();
        running.set(false);
    }

    // check internet connection
    public boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void requestLogout()
    {
        // send logout request
        LoginManager loginManager = LoginManager.getInstance(context);
        if (!loginManager.getSecurityToken().equals(""))
        {
            // create json
            String body = JsonRequests.getLogoutRequest(context);
            if (body != null)
            {
                // send logout request
                enqueue(null, body, context.getString(R.string.httphelper_request_description_logout), false);
            }
            else
            {
                FileLogger.logResource(context, R.string.logmsg_error_create_logout_request);
            }
        }
    }

    // streaming requests keep reading only while this flag is set
    public void setRunning(boolean run)
    {
        running.set(run);
    }

    // http status codes set locally
    /*
    408 - connection timeout
    598 (non standard) - cancelled by user
    599 (non standard) - network error
    */

    private class RequestTask extends AsyncTask<String, String, String>
    {
        HttpURLConnection connection = null;
        int responseCode = -1; // connection failed
        String responseMessage = "?";
        ResponseListener callback = null;
        String requestBody = null;
        String description = "";
        boolean streaming = false;
        String errorMessage = null;

        @Override
        protected String doInBackground(String... params)
        {
            StringBuilder sb = new StringBuilder();
            InputStream is = null;
            BufferedReader reader = null;

            if(requestBody == null)
            {
                //an error occurred
                return null;
            }

            if(!online)
            {
                FileLogger.logMessage(context, "*** OFFLINE ***");

                // simulate network delay
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }

                // success
                responseCode = 200;
                responseMessage = "OK";

                if(requestBody.contains("login"))
                {
                    return "{\"action\":\"login\",\"status\": 200,\"security_token\":\"4532ab12346789\",\"admin_access\":false,\"clients\":[{\"c_name\":\"Dod\u00e1vate\u013e s.r.o.\",\"c_id\":14}],\"partners\":[{\"p_name\":\"Obchodn\u00e9 dru\u017estvo Sever, s.d.\",\"p_id\":11},{\"p_name\":\"Mega Market\",\"p_id\":12},{\"p_name\":\"Hypermarket Alfa\",\"p_id\":13},{\"p_name\":\"Dod\u00e1vate\u013e s.r.o.\",\"p_id\":14}]}";
                }

                if(requestBody.contains("get_stickers"))
                {
                    if(requestBody.contains("\"offset\":0"))
                    {
                        return "{\"action\":\"get_stickers\",\"status\":200,\"c_id\":\"\",\"total_rec\":18,\"limit\":10,\"offset\":0,\"stickers\":[{\"id\":45035880,\"id_p\":45035880,\"id_h\":99,\"t_reg\":1515341840000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":14,\"rid\":11,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":12,\"m_type\":\"INVOIC\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"0\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780_6754654646546654366346456546546546453.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\",\"child\":[{\"id\":45035881,\"id_p\":45035880,\"id_h\":99,\"t_reg\":1515341840000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":14,\"rid\":11,\"sedid\":8589000038753,\"redid\":8588001758004111111111111111111111,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":12,\"m_type\":\"INVOIC\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"0\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"}]},{\"id\":45035882,\"id_p\":45035882,\"id_h\":99,\"t_reg\":1515341840000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":14,\"rid\":11,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":4,\"m_type\":\"INVOIC\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"0\",\"test\":\"0\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035885,\"id_p\":45035885,\"id_h\":99,\"t_reg\":1515341840000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":11,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":1,\"m_type\":\"ORDERS\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"1\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"1\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\",\"child\":[{\"id\":45035886,\"id_p\":45035885,\"id_h\":99,\"t_reg\":1515341850000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":11,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":1,\"m_type\":\"ORDERS\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"0\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.xml\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035887,\"id_p\":45035885,\"id_h\":99,\"t_reg\":1515341850000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":11,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":1,\"m_type\":\"ORDERS\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"0\",\"state\":\"SENDMAIL_SFINX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.txt\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"}]},{\"id\":45035888,\"id_p\":45035888,\"id_h\":99,\"t_reg\":1515341950000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":12,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":2,\"m_type\":\"ORDERS\",\"e_type\":\"I\",\"ich\":\"2084\",\"ciph\":\"1\",\"sign\":\"1\",\"bill\":\"1\",\"test\":\"1\",\"state\":\"ERROR\",\"l_state\":\"\",\"rule\":123,\"prty\":1,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035884,\"id_p\":45035884,\"id_h\":99,\"t_reg\":1515341950000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":12,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":12,\"m_type\":\"ORDERS\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"1\",\"state\":\"ERROR\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"}]}";
                    }
                    else
                    {
                        return "{\"action\":\"get_stickers\",\"status\":200,\"c_id\":\"\",\"total_rec\":18,\"limit\":10,\"offset\":10,\"stickers\":[{\"id\":45035680,\"id_p\":45035680,\"id_h\":99,\"t_reg\":1515341840000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":14,\"rid\":11,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":12,\"m_type\":\"INVOIC\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"0\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780_6754654646546654366346456546546546453.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035681,\"id_p\":45035680,\"id_h\":99,\"t_reg\":1515341840000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":14,\"rid\":11,\"sedid\":8589000038753,\"redid\":8588001758004111111111111111111111,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":12,\"m_type\":\"INVOIC\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"0\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035682,\"id_p\":45035682,\"id_h\":99,\"t_reg\":1515341840000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":14,\"rid\":11,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":4,\"m_type\":\"INVOIC\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"0\",\"test\":\"0\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035685,\"id_p\":45035685,\"id_h\":99,\"t_reg\":1515341840000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":11,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":1,\"m_type\":\"ORDERS\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"1\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"1\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035686,\"id_p\":45035685,\"id_h\":99,\"t_reg\":1515341850000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":11,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":1,\"m_type\":\"ORDERS\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"0\",\"state\":\"EDIREX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.xml\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035687,\"id_p\":45035685,\"id_h\":99,\"t_reg\":1515341850000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":11,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":1,\"m_type\":\"ORDERS\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"0\",\"state\":\"SENDMAIL_SFINX\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.txt\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035688,\"id_p\":45035688,\"id_h\":99,\"t_reg\":1515341950000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":12,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":2,\"m_type\":\"ORDERS\",\"e_type\":\"I\",\"ich\":\"2084\",\"ciph\":\"1\",\"sign\":\"1\",\"bill\":\"1\",\"test\":\"1\",\"state\":\"ERROR\",\"l_state\":\"\",\"rule\":123,\"prty\":1,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"},{\"id\":45035684,\"id_p\":45035684,\"id_h\":99,\"t_reg\":1515341950000,\"t_last\":1515342440000,\"t_edi\":1515341240000,\"sid\":12,\"rid\":14,\"sedid\":8589000038753,\"redid\":8588001758004,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_size\":12345,\"m_cnt\":12,\"m_type\":\"ORDERS\",\"e_type\":\"E\",\"ich\":\"2084\",\"ciph\":\"0\",\"sign\":\"0\",\"bill\":\"1\",\"test\":\"1\",\"state\":\"ERROR\",\"l_state\":\"\",\"rule\":123,\"prty\":0,\"flag\":\"\",\"cnt\":0,\"desc\":\"Odeslano, potvrzeno dorucenkou\",\"p3\":\"ORDERS_SEVERDS45161780.inh\",\"p2\":\"\",\"p1\":\"\",\"p4\":\"\"}]}";
                    }
                }

                if(requestBody.contains("get_journal"))
                {
                    return "{\"action\":\"get_journal\",\"status\":200,\"id\":451234568,\"journal_lines\":[{\"time\":1515341840000,\"e_type\":\"E\",\"l_state\":\"EXITE\",\"state\":\"check_in\",\"n_state\":\"E_split\",\"r_code\":0,\"f_size\":2280,\"rule\":12957,\"cmnt\":\"Soubor byl prijat\",\"desc\":\"Soubor bude splitovan\"},{\"time\":1515341840100,\"e_type\":\"E\",\"l_state\":\"check_in\",\"state\":\"E_split\",\"n_state\":\"BIC_convert\",\"r_code\":0,\"f_size\":2280,\"rule\":12958,\"cmnt\":\"Soubor nebylo treba splitovat\",\"desc\":\"Soubor bude konvertovan\"},{\"time\":1515341840200,\"e_type\":\"I\",\"l_state\":\"E_split\",\"state\":\"BIC_convert\",\"n_state\":\"check_out\",\"r_code\":0,\"f_size\":2170,\"rule\":12959,\"cmnt\":\"Soubor byl zkonvertovan\",\"desc\":\"Soubor bude odeslan\"},{\"time\":1515341840300,\"e_type\":\"I\",\"l_state\":\"BIC_convert\",\"state\":\"check_out\",\"n_state\":\"EDIREX\",\"r_code\":0,\"f_size\":2200000,\"rule\":0,\"cmnt\":\"Soubor byl odeslan\",\"desc\":\"Odeslano na 1.pokus\"}]}";
                }

                if(requestBody.contains("get_file"))
                {
                    if(requestBody.contains(".edi"))
                        return "{\"action\":\"get_file\",\"status\":200,\"id\":45035888,\"f_name\":\"2017-12-29_10-45-09_0.edi\",\"f_content\":\"SYS8589000038753 ED 01BDESADVP\\nHDR60218001303 2018042020180420 20180420 020180213449 8589000038753 8589000038753 8589000038753 8589000007544 Obchod Sever a.s. Obchod Sever, a.s. Obchod Sever a.s. Hydina Zlata, dru\u017estvo Hlavna 1 Mestecko 900 0112345678 2020000000 Register: OR OS Mesto Odd. Dr vl. 00000/N 20180420\\nLIN 18588001691042 91041704 Z 0.8600 1260.000bal60218001303 201804192018051720180517020180213449 Vajcia L 10 ks 0.0020180420\\nLIN 28588001691035 91041703 Z 0.8000 840.000bal60218001303 201804192018051720180517020180213449 Vajcia M 10 ks 0.0020180420\"}";
                    else if(requestBody.contains(".xml"))
                    {
                        return "{\"action\":\"get_file\",\"status\":200,\"id\":45035888,\"f_name\":\"xxxx.inh\",\"f_content\":\"<?xml version=\\\"1.0\\\" encoding=\\\"iso-8859-2\\\"?><biztalk_1><header><delivery><message><messageID>1</messageID><interchange>1</interchange><interchange_date>1803-26-</interchange_date><interchange_time>51:13</interchange_time></message><to><state><ediid>8588006620009</ediid></state></to><from><state><ediid>8589000015686</ediid></state></from></delivery><manifest><document><name>xml_document</name></document></manifest></header><body><xml_document type_identifier=\\\"ORDERS\\\"><form_header><userdocid>5200002504</userdocid><document_type>220</document_type><message_function>9</message_function><document_date>2018-03-26</document_date><delivery_date>2018-03-31</delivery_date><buyer><party_qualifier>BY</party_qualifier><party_ean>8589000015686</party_ean><party_name_1>Elektro Trh a.s.</party_name_1><party_name_2/><street_1/><street_2/><place/><postcode/></buyer><delivery_place><party_qualifier>DP</party_qualifier><party_ean>8589000015679</party_ean><party_name_1>1001 Centr\u00e1lny sklad Juh</party_name_1><party_name_2/></delivery_place><invoicee><party_qualifier>IV</party_qualifier><party_ean>8589000015686</party_ean><party_name_1>Elektro Trh a.s.</party_name_1><party_name_2/></invoicee><supplier><party_qualifier>SU</party_qualifier><party_ean>8588006620009</party_ean><party_name_1>Prislusenstvo Plus s.r.o.</party_name_1><party_name_2/></supplier><storehouse><party_qualifier>SF</party_qualifier><party_ean>8588006620009</party_ean><party_name_1>Prislusenstvo Plus s.r.o.</party_name_1><party_name_2/></storehouse></form_header><line_items><item><item_number>1</item_number><article_ean>8018417230523</article_ean><article_number>2009170</article_number><specification>SBS Huawei Honor 5X TR, P\u00fazdro na m</specification><quantity>1.000</quantity><unit>PCE</unit><delivery_date>2018-03-31</delivery_date></item><item><item_number>2</item_number><article_ean>8018417229671</article_ean><article_number>2009171</article_number><specification>SBS Huawei Honor 8 TRA, P\u00fazdro na m</specification><quantity>2.000</quantity><unit>PCE</unit><delivery_date>2018-03-31</delivery_date></item><item><item_number>3</item_number><article_ean>8018417232145</article_ean><article_number>2009166</article_number><specification>SBS Lenovo K6, Sklo na mobil</specification><quantity>3.000</quantity><unit>PCE</unit><delivery_date>2018-03-31</delivery_date></item></line_items></xml_document></body></biztalk_1>\"}";
                    }
                    else if(requestBody.contains(".vda"))
                    {
                        return "{\"action\":\"get_file\",\"status\":200,\"id\":45035888,\"f_name\":\"xxxx.vda\",\"f_content\":\"51101PARTNRVP 1005526  0012300124180418                                                                                         51201OL 6        1804185        18041100204211-04-0000      00200                 5500001463  OL   VLS EAL  S                   51301180418000000000000000000000000000000000000444444000000000180418000000000180430000000000180507000000000180514000000000      51401180521000000000180528000000075180604000000000180611000000075180618000000075180625000000075180702000000150180709000000000   51401180716000000075180723000000000180730000000000180806000000000180813000000075180820000000000180827000000075180903000000150   51401180910000000075180917000000150180924000000075181001000000075181008000000075181015000000150181022000000075181029000000075   51401181105000000075181112000000075181119000000075181126000000075181203000000000181210000000150181217000000075181224000000000   51401181231000000075190107000000075190114000000075190121000000150190128000000075190204000000075190211000000075190218000000075   51401190225000000075190304000000075190311000000075190318000000075190325000000000190401000000000190408000000000                  5150118041818050900000000001804181806130000000150                               000000                                          51801                                       D                                                                                   5190100000010000001000000100000060000001000000000000010000001\"}";
                    }
                    else return "{\"action\":\"get_file\",\"status\":200,\"id\":45035888,\"f_name\":\"xxxx.inh\",\"f_content\":\"SYS8589000038753 ED 01BDESADVP\\nHDR60218001303 2018042020180420 20180420 020180213449 8589000038753 8589000038753 8589000038753 8589000007544 Obchod Sever a.s. Obchod Sever, a.s. Obchod Sever a.s. Hydina Zlata, dru\u017estvo Hlavna 1 Mestecko 900 0112345678 2020000000 Register: OR OS Mesto Odd. Dr vl. 00000/N 20180420\\nLIN 18588001691042 91041704 Z 0.8600 1260.000bal60218001303 201804192018051720180517020180213449 Vajcia L 10 ks 0.0020180420\\nLIN 28588001691035 91041703 Z 0.8000 840.000bal60218001303 201804192018051720180517020180213449 Vajcia M 10 ks 0.0020180420\"}";
                }

                return "{\"action\":\"login\",\"status\": 200,\"security_token\":\"4532ab12346789\",\"admin_access\":true,\"clients\":[{\"c_name\":\"Dod\u00e1vate\u013e s.r.o.\",\"c_id\":14},{\"c_name\":\"Prv\u00e1 obchodn\u00e1 a.s.\",\"c_id\":3},{\"c_name\":\"Ve\u013ekosklad a.s.\",\"c_id\":2}],\"partners\":[{\"p_name\":\"Obchodn\u00e9 dru\u017estvo Sever, spotrebn\u00e9 dru\u017estvo\",\"p_id\":11},{\"p_name\":\"Mega Market\",\"p_id\":12},{\"p_name\":\"Hypermarket Alfa\",\"p_id\":13},{\"p_name\":\"Dod\u00e1vate\u013e s.r.o.\",\"p_id\":14}]}";
            }

            // set up the connection
            try
            {
                URL url = new URL(AppSettings.serverAddress);

                // check if the server address is using https
                if(AppSettings.serverAddress.startsWith("https"))
                {
                    connection = (HttpsURLConnection) url.openConnection();
                }
                else
                {
                    connection = (HttpURLConnection) url.openConnection();
                }

                connection.setReadTimeout(streaming ? AppSettings.readFileTimeout : AppSettings.readTimeout);
                connection.setConnectTimeout(AppSettings.connectTimeout);

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept-Charset", "utf-8");

                // add a tldmobile header to indicate that this is a tldmobile request
                connection.setRequestProperty("tldmobile", "true");

                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(requestBody);
                writer.flush();
                writer.close();
                outputStream.close();

                // get http response code and message
                responseCode = connection.getResponseCode();
                responseMessage = connection.getResponseMessage();

                // read the response body only on success
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    is = new BufferedInputStream(connection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    if(streaming)
                    {
                        // read response in chunks
                        char buf[] = new char[4096];
                        int count;

                        while (running.get()) // check cancellation
                        {
                            count = reader.read(buf, 0, buf.length);

                            if(count > -1)
                            {
                                sb.append(buf, 0, count);

                                // report the received length
                                publishProgress(description + " " + sb.length() + " B");
                            }
                            else break;
                        }
                    }
                    else
                    {
                        String line;
                        // read full response
                        while ((line = reader.readLine()) != null) sb.append(line);
                    }
                }
            }
            catch(Exception ex)
            {
                errorMessage = ex.toString();
                FileLogger.logMessage(context, ex.getLocalizedMessage());

                // network errors
                sb = new StringBuilder();

                // timeout
                if(errorMessage.endsWith("timeout"))
                {
                    responseCode = 408;
                    responseMessage = context.getString(R.string.httpcode_description_408);
                    errorMessage = null;
                }
                else
                {
                    // unknown network error occured
                    responseCode = 599;
                    responseMessage = context.getString(R.string.httpcode_description_599);
                }
            }
            finally
            {
                if(connection != null) connection.disconnect();
                if(reader != null)
                {
                    try{reader.close();}
                    catch (IOException e)
                    {
                        FileLogger.logMessage(context, e.getLocalizedMessage());
                    }
                }

                if(is != null)
                {
                    try{is.close();}
                    catch (IOException e)
                    {
                        FileLogger.logMessage(context, e.getLocalizedMessage());
                    }
                }

                // the streaming request was cancelled
                if(streaming && !running.get())
                {
                    sb = new StringBuilder();
                    responseCode = 598; // cancelled by user
                    responseMessage = context.getString(R.string.httpcode_description_598);
                    FileLogger.logResource(context, R.string.httpcode_description_598);
                }
            }

            // server response, empty on error
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                // pass the result to the listener
                if(callback != null && result != null)
                {
                    // hide the download indicator
                    callback.setLoading(false);
                    callback.setStatus("");
                    callback.onResponse(responseCode, responseMessage, result);

                    // report the network error
                    if(errorMessage != null) callback.onError(errorMessage);
                }

                if(result != null && AppSettings.developerMode && !requestBody.contains("get_file"))
                {
                    // mask the security token in the json response before logging
                    String json = JsonUtils.maskValue(result, "security_token", '*');
                    FileLogger.logMessage(context, "JSON response: " + json);
                }

                FileLogger.logMessage(context, context.getString(R.string.logmsg_httphelper_stopprocessing) + " " + description + " (" + responseCode + " " + responseMessage + ")");

                if(queue.size() > 0)
                {
                    // remove request from queue
                    queue.remove(0);
                }

                if(queue.size() > 0)
                {
                    // process the next request in queue
                    new RequestTask().execute();
                }
            }
            catch(Exception ex)
            {
                FileLogger.logMessage(context, "HTTP exception - " + ex.getLocalizedMessage());
            }
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            // set the UI loading spinner status
            callback.setStatus(progress[0]);
        }

        @Override
        protected void onPreExecute()
        {
            // take the first request in the queue
            try
            {
                QueuedRequest req = queue.get(0);
                callback = req.callback;
                requestBody = req.body;
                description = req.description;
                streaming = req.streaming;

                if(callback != null)
                {
                    // show the loading indicator with the request description
                    callback.setLoading(true);
                    callback.setStatus(description);
                }
            }
            catch (Exception ex)
            {
                FileLogger.logMessage(context, ex.getLocalizedMessage());
            }

            FileLogger.logMessage(context, context.getString(R.string.logmsg_httphelper_startprocessing) + " " + description);

            // developer log
            if(AppSettings.developerMode)
            {
                FileLogger.logMessage(context, context.getString(R.string.settings_server_address) + ": " + AppSettings.serverAddress);

                // mask the credentials and the security token in the json request before logging it
                if(requestBody.contains("login"))
                {
                    String json = JsonUtils.maskValue(requestBody, "username", '*');
                    json = JsonUtils.maskValue(json, "password", '*');
                    FileLogger.logMessage(context, "JSON request: " + json);
                }
                else
                {
                    String json = JsonUtils.maskValue(requestBody, "security_token", '*');
                    FileLogger.logMessage(context, "JSON request: " + json);
                }
            }
        }
    };
}
