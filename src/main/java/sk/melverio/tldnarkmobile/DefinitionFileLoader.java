/*
 * Classifies a loaded message and fills a shared definition table for it. loadContent clears the
 * earlier state and stores the text. Text starting with "SYS" is cut to the buffer size and picks
 * a CSV asset from its type, version, sender and buyer fields. Other text whose third character is
 * '1' is split into 128-character lines and picks its asset from the record prefix.
 * loadDefinitions then parses that asset into DefinitionItem rows, and lookups such as findItem,
 * findItemsByCode and searchItems work only after that parse has set loaded.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import app.locale.LocaleHelper;
import common.util.android.text.StringUtils;
import sk.melverio.utils.log.FileLogger;

public class DefinitionFileLoader {

    /**
     * volatile is needed for the double-checked locking in getInstance, so that other threads see
     * a fully built instance.
     */
    private volatile static DefinitionFileLoader instance = null; //singleton
    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * activity alive.
     */
    private Context context = null;

    /**
     * Holds rows in file order, and each row's index is its position here; findItemsByCode relies
     * on rows with the same code being adjacent.
     */
    ArrayList<DefinitionItem> items;
    private String title;

    private boolean loaded = false;
    private DefinitionItem selectedItem = null;
    private String content = null;


    private DefinitionFileLoader() {
    }

    private DefinitionFileLoader(Context c) {
        context = c.getApplicationContext();
        LocaleHelper.setLocale(context);

        //inicializuj
        items = new ArrayList<DefinitionItem>();
    }


    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static DefinitionFileLoader getInstance(Context c) {
        if (instance == null) {
            synchronized (DefinitionFileLoader.class) { //double check locking
                if (instance == null) {
                    instance = new DefinitionFileLoader(c);
                }
            }
        }

        return instance;
    }

    /**
     * Reads fixed-width fields from the first line: sender from columns 3 to 16, version from 18
     * to 23 with spaces removed, and type from 24 to 29. A shorter input throws
     * StringIndexOutOfBoundsException to the caller. The result is null when no type and version
     * pair matches, and loadDefinitions then does nothing.
     */
    private String resolveEdiFileName(String in) {
        String out = null;

        String sender = in.substring(3, 17).trim();
        String messageType = in.substring(24, 30).trim();
        String messageVersion = in.substring(18, 24).replaceAll(" ", "").trim();

        if (messageType.equals("INVOIC")) {
            if (messageVersion.equals("D01B")) {
                out = "INVOIC_D01B_3VAT_PDP.csv";
            } else if (messageVersion.equals("D96A")) {
                // The buyer comes from columns 306 to 321 of the second line, so a D96A invoice
                // with a shorter second line throws here before any sender check runs.
                String orderingBuyer = in.substring(in.indexOf("\n") + 1).substring(306, 322).trim();

                if (sender.equals("5996452990004") || sender.equals("5940005199994")) {
                    out = "INVOIC_D96A_AUCHAN.csv";
                } else if (sender.equals("4306517008994")) {
                    out = "INVOIC_D96A_HORNBACH.csv";
                } else if (sender.equals("4025248000199")) {
                    out = "INVOIC_D96A_OBISK.csv";
                } else if (sender.equals("8584071000005")) {
                    out = "INVOIC_D96A_OMV.csv";
                } else if (isListedSender(orderingBuyer, sender)){
                    out = "INVOIC_D96A_IBAN.csv";
                } else if (sender.equals("8594031899990")) {
                    out = "INVOIC_D96A_TESCO.csv";
                } else if (sender.equals("8589000020000")) {
                    out = "INVOIC_D96A_TESCO.csv";
                } else if (isListedStoreBuyerA(orderingBuyer, sender)) {
                    out = "INVOIC_D96A_TESCO.csv";
                } else if (isListedStoreBuyerB(orderingBuyer, sender)) {
                    out = "INVOIC_D96A_TESCO.csv";
                } else if (sender.equals("4333990000009")) {
                    out = "INVOIC_D96A_HAGEBAU.csv";
                } else if (sender.equals("4029686080003")) {
                    out = "INVOIC_D96A_HAGEBAU.csv";
                } else {
                    out = "INVOIC_D96A.csv";
                }
            }

        } else if (messageType.equals("DESADV")) {
            if (messageVersion.equals("D01B")) {
                // A message that contains both "\nPAR" and "\nNAD" gets the first file, because
                // that test runs first.
                if (in.contains("\nPAR")) {
                    out = "DESADV_D01B_SSCC_TLD.csv";
                } else if (in.contains("\nNAD")) {
                    out = "DESADV_D01B_SSCC_EDT.csv";
                } else {
                    out = "DESADV_D01B_COOP.csv";
                }
            } else if (messageVersion.equals("D96A")) {
                if (sender.equals("4306517008994")) {
                    out = "DESADV_D96A_HORNBACH.csv";
                } else {
                    out = "DESADV_D96A.csv";
                }
            }
        } else if (messageType.equals("ORDERS")) {
            if (messageVersion.equals("D01B")) {
                if (in.contains("\nNAD")) {
                    out = "ORDERS_D01B_HAGEBAU.csv";
                } else {
                    out = "ORDERS_D01B_COOP.csv";
                }
            } else if (messageVersion.equals("D96A")) {
                // The receiver is taken from columns 26 to 42 of the second line, and it is
                // matched both exactly and by prefix below.
                String receiver = in.substring(in.indexOf("\n") + 1).substring(26, 43).trim();

                if (sender.equals("4306517008994")) {
                    out = "ORDERS_D96A_HORNBACH.csv";

                } else if (sender.equals("4025248000144") || sender.equals("4399901710603")
                        || receiver.equals("8589000057280") || receiver.equals("9006713000802") || receiver.startsWith("43999022")) {
                    out = "ORDERS_D96A_OBI.csv";
                } else if (receiver.startsWith("599645") || receiver.startsWith("594908")) {
                    out = "ORDERS_D96A_AUCHAN.csv";
                } else {
                    out = "ORDERS_D96A.csv";
                }
            } else if (messageVersion.equals("D93A")) {
                if (sender.equals("4025248000144") || sender.equals("4399901710603")) {
                    out = "ORDERS_D93A_OBI.csv";
                } else {
                    out = "ORDERS_D93A.csv";
                }
            }
        } else if (messageType.equals("ORDRSP")) {
            if (messageVersion.equals("D01B")) {
                out = "ORDRSP_D01B_PENNY.csv";
            }
        } else if (messageType.equals("INSDES")) {
            if (messageVersion.equals("D01B")) {
                out = "INSDES_D01B_MINIT.csv";
            }
        } else if (messageType.equals("APERAK")) {
            if (messageVersion.equals("D01B")) {
                out = "APERAK_D01B_COOP.csv";
            } else if (messageVersion.equals("D96A")) {
                out = "APERAK_D96A.csv";
            }
        } else if (messageType.equals("COMDIS")) {
            if (messageVersion.equals("D01B")) {
                out = "COMDIS_D01B_COOP.csv";
            } else if (messageVersion.equals("D96A")) {
                out = "COMDIS_D96A.csv";
            }
        } else if (messageType.equals("RECADV")) {
            if (messageVersion.equals("D01B")) {
                out = "RECADV_D01B_COOP.csv";
            } else if (messageVersion.equals("D96A")) {
                out = "RECADV_D96A.csv";
            }
        } else if (messageType.equals("REMADV")) {
            if (messageVersion.equals("D01B")) {
                out = "REMADV_D01B_COOP.csv";
            }
        }


        return out;
    }

    /**
     * Picks the file from the first three characters of the first record. Only the "711" case
     * looks further into the text, and a null result means the prefix is not recognised.
     */
    private String resolveVdaFileName(String in) {
        String out = null;

        if (in.startsWith("511")) {
            out = "VDA4905.csv";
        } else if (in.startsWith("551")) {
            out = "VDA4915.csv";
        } else if (in.startsWith("661")) {
            out = "VDA4916.csv";
        } else if (in.startsWith("711")) {
            out = "VDA4913.csv";
            // Searches for a "713" record that starts on a 128-char boundary, or after a line break
            // when the records come in lines; matches inside other records are skipped. For
            // example, index 256 is accepted and index 300 is not.
            try {
                int index = in.indexOf("713"); //prvy vyskyt
                while (index > -1) {
                    if (index % 128 == 0 || in.charAt(index - 1) == '\n') {
                        // teraz by sme uz mali byt na zaciatku zaznamu v ktorom je ten nas 713
                        break;
                    }
                    index = in.indexOf("713", index + 1);
                }
                if (index == -1) return out; //skoncili sme a nenasli nic #713

                // The usage code is columns 42 and 43 of the found record; a record shorter than
                // that throws, and the catch keeps the base file name.
                String usage = in.substring(index).substring(42, 44).trim();
                // A usage code that starts with anything other than 3, 4 or 5 leaves the base
                // VDA4913 file selected.
                if (usage.startsWith("3")) {
                    out = "VDA4913_30.csv";
                } else if (usage.startsWith("4")) {
                    out = "VDA4913_40.csv";
                } else if (usage.startsWith("5")) {
                    out = "VDA4913_50.csv";
                }
            }
            catch (Exception e) {
                // zobrazi sa default VDA4913
            }
        } else if (in.startsWith("811")) {
            out = "VDA4906.csv";
        } else if (in.startsWith("821")) {
            out = "VDA4908.csv";
        }

        return out;
    }

    //zoznam odberatelov pre dany sender
    private boolean isListedStoreBuyerA(String orderingBuyer, String sender) {
        // The table is rebuilt on each call; for a sender that is not listed it stays empty, so
        // the result is false.
        ArrayList<String> buyers = new ArrayList<String>();

        if (sender.equals("8590764000009")) {
            buyers.add("8586005660002");
            buyers.add("8588000583003");
            buyers.add("8589000011541");
            buyers.add("8588004462007");
            buyers.add("8589000018359");
            buyers.add("8588000033003");
        } else if (sender.equals("8589000038630")) {
            buyers.add("8589000018359");
        }

        return buyers.contains(orderingBuyer);
    }

    //zoznam odberatelov pre dany sender
    private boolean isListedStoreBuyerB(String orderingBuyer, String sender) {
        ArrayList<String> buyers = new ArrayList<String>();

        if (sender.equals("8590421000007")) {
            buyers.add("8586005660002");
            buyers.add("8586000490000");
            buyers.add("8588000033003");
            buyers.add("8588000700004");
        } else if (sender.equals("8589000060419")) {
            buyers.add("8586005660002");
        }

        return buyers.contains(orderingBuyer);
    }

    //zoznam senderov pre daneho odberatela
    private boolean isListedSender(String code, String senderid){
        // The lookup runs the other way from the two buyer tables: the buyer code selects a list
        // of allowed sender IDs.
        ArrayList<String> sender = new ArrayList<String>();

        if (code.equals("8586018180009")) {
            sender.add("8590421000007");
            sender.add("4047387993002");
            sender.add("8595071400009");
            sender.add("8594027401008");
            sender.add("8594186700004");
        } else if (code.equals("8586002150001")) {
            sender.add("8589000046819");
            sender.add("8589000020000");
        }

        return sender.contains(senderid);
    }

    /**
     * Parses the asset named by in. Its first line must be "#" followed by the title, and every
     * later line is a ';'-separated record. A missing file is logged and leaves loaded false while
     * content stays set. Any other exception, such as a non-numeric field 5 or 6, calls reset,
     * which also drops content and every row read so far.
     */
    private void loadDefinitions(String in) {
        InputStream is = null;

        InputStreamReader isReader = null;
        BufferedReader br = null;
        String line = "";

        if (in == null) return;
        try {
            is = context.getResources().getAssets().open(in);

            isReader = new InputStreamReader(is, "UTF8");

            br = new BufferedReader(isReader);
            line = br.readLine();

            //prvy riadok je title deklaracie
            if (line != null && line.startsWith("#")) {
                title = line.substring(1, line.length());
            } else {
                FileLogger.logResourceWithSuffix(context, R.string.logmsg_readinhousedef_invalitfileformat, in);
                return;
            }


            //citaj riadok po riadku
            while ((line = br.readLine()) != null) {
                // A ';' must appear after at least three characters: "abc;..." is accepted, while
                // "ab;..." is only logged.
                if (line.indexOf(";") > 2) {
                    ArrayList<String> listData = new ArrayList<String>(Arrays.asList(line.split(";")));

                    //sem sa dostavam aj keby posledna a predposledna polozka je prazdna, cize chcem
                    //isto byt na to ze je tam prazdna hodnota
                    while (listData.size() < 9) {
                        listData.add("");
                    }

                    if (listData.size() >= 9) {
                        // Fields 5 and 6 go through Integer.parseInt, so blank or non-numeric
                        // values there throw and abort the whole load.
                        items.add(new DefinitionItem(items.size(), listData.get(2), listData.get(0), listData.get(1), listData.get(3), listData.get(4),
                            Integer.parseInt(listData.get(5)), Integer.parseInt(listData.get(6)), listData.get(7), listData.get(8)));
                    } else {
                        FileLogger.logResourceWithSuffix(context, R.string.logmsg_readinhousedef_notenoughitems, in + "-" + line);
                    }
                } else {
                    FileLogger.logResourceWithSuffix(context, R.string.logmsg_readinhousedef_notenoughitems, in + "-" + line);
                }
            }

            // Set only after every line has been read, so a load that fails partway never looks
            // complete.
            loaded = true;

            FileLogger.logResourceWithSuffix(context, R.string.logmsg_readinhousedef_loaded, in);
        } catch (IOException e) {
            //File not found
            FileLogger.logResourceWithSuffix(context, R.string.logmsg_readinhousedef_filedoesnotexists, in);
        } catch (Exception e) {
            reset();
            FileLogger.logResourceWithSuffix(context, R.string.logmsg_readinhousedef_errorwhilereading, in + " - " + e.getLocalizedMessage() + " - " + line);
        } finally {
            try {
                if (isReader != null) isReader.close();
                if (is != null) is.close();
                if (br != null) br.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Text that already contains a newline is returned unchanged. Otherwise each 128-character
     * slice is followed by "\n": 300 characters become lines of 128, 128 and 44, which gives 303
     * characters. Empty input returns "".
     */
    private String wrapLines(String inContent) {
        String out = inContent;

        if (inContent.contains("\n"))
           return out;

        StringBuilder sb = new StringBuilder();

        int iStart = 0;

        while (iStart < inContent.length()) {
            sb.append(inContent.substring(iStart, Math.min(inContent.length(), iStart + 128)));
            sb.append("\n");
            iStart += 128;
        }

        return sb.toString();
    }


    /**
     * Clears all shared state at once; loadContent calls it first, so results from the previous
     * file never mix with the new one.
     */
    public void reset() {
        items.clear();

        title = null;
        loaded = false;
        selectedItem = null;
        content = null;
    }

    public int getCount() {
        return items.size();
    }

    public String getContent() {
        return content;
    }

    public int getContentLength() {
        return this.content != null ? this.content.length() : 0;
    }

    /**
     * title is null until a header line has been read, so this is valid only after a load has got
     * that far.
     */
    public String getTitle() {
        return title.replace(";", "");
    }

    /**
     * The previous selection is cleared first, so a call that is out of range or made before
     * loading leaves nothing selected.
     */
    public DefinitionItem selectItem(int index) {
        selectedItem = null;
        if (loaded) {
            if (index >= 0 && index < items.size()) {
                selectedItem = items.get(index);
            }
        }
        return selectedItem;
    }

    //toto ma vracat item pod mojim kurzorom a nie nejaky prvy
    public DefinitionItem findItem(String code, int position, int length) {
        // Returns the first row in file order whose code matches and whose start to end range,
        // inclusive at both ends, contains position. With rows for code X covering 0 to 4 and 5 to
        // 9, position 5 gives the second row. Once the guards pass, selectedItem is overwritten,
        // and it becomes null on a miss.
        DefinitionItem selItem = null;
        DefinitionItem item = null;
        boolean found = false;

        if (loaded) {
            if (code != null && code != "") {
                if (position >= 0) {
                    Iterator<DefinitionItem> iter = items.iterator();
                    while (iter.hasNext()) {
                        item = iter.next();
                        if (item.getCode().equals(code)) {
                            if (item.getStartPosition() <= position && item.getEndPosition() >= position ) {
                                found = true;
                                break;
                            }
                        }
                    }
                    selItem = found ? item : null;
                    selectedItem = selItem;
                }
            }
        }

        return selItem;
    }

    public ArrayList<DefinitionItem> findItemsByCode(String code) {
        // Returns null when nothing is loaded or code is null, and an empty list when no row
        // matches.
        ArrayList<DefinitionItem> filteredItems = null;

        boolean itemFound = false;
        if (loaded) {
            if (code != null && code != "") {
                filteredItems = new ArrayList<DefinitionItem>();
                Iterator<DefinitionItem> iter = items.iterator();
                while (iter.hasNext()) {
                    DefinitionItem item = iter.next();

                    // The scan stops at the first non-matching row after a match, so a row with
                    // the same code further down the file is never returned.
                    if (item.getCode().equals(code)) {
                        itemFound = true;
                        filteredItems.add(item);
                    } else {
                        //ak sme narazili na dalsi item a uz sme nasli prvy, ten co chceme
                        //vyssie preto, ze je to abecedne utriedene a tak mozeme skoncit hladanie
                        if (itemFound)
                            break;
                    }
                }
            }
        }

        return filteredItems;
    }

    public ArrayList<String> searchItems(String name) {
        // An empty name returns every row. Each entry has the form "Name [code]", so callers
        // receive display strings rather than DefinitionItem objects.
        ArrayList<String> filteredItems = null;

        if (loaded) {
            if (name != null) {
                filteredItems = new ArrayList<String>();
                Iterator<DefinitionItem> iter = items.iterator();

                String searchName = StringUtils.normalize(name).toUpperCase();
                while (iter.hasNext()) {
                    DefinitionItem item = iter.next();

                    //meno definicie na porovnanie osetrime tiez
                    if (name.equals("") ||
                            (StringUtils.normalize(item.getName().toUpperCase()).contains(searchName))) {
                        filteredItems.add(item.getName() + " [" + item.getCode() + "]"); //ukaz aj kod definicie
                    }
                }
            }
        }

        return filteredItems;
    }

    /**
     * True when "SYS" occurs at least twice, because the first and last index then differ; content
     * must not be null here.
     */
    public boolean hasDuplicateSys() {
        return (content.indexOf("SYS") != content.lastIndexOf("SYS"));  //dupla SYS proste nemoze byt
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The text must be at least three characters long for the check on the third character. EDI
     * text is stored cut to AppSettings.fileBufferSize, but the file name is resolved from the
     * full input. VDA text is stored wrapped but not cut. Any other input returns after reset with
     * no content and nothing loaded.
     */
    public void loadContent(String in) {
        String filename = null;

        reset(); //aspon raz sa to zavola explicitne, ked je otvoreny novy subor

        if (in.startsWith("SYS")) {
            if (in.length() > AppSettings.fileBufferSize) {
                this.content = in.substring(0, AppSettings.fileBufferSize);
            } else {
                this.content = in;
            }

            filename = resolveEdiFileName(in);
        } else {
            if (in.substring(2, 3).equals("1")) {
                //VDA, syntax version 1 content check
                this.content = wrapLines(in);
                filename = resolveVdaFileName(in);
            } else {
                return;
            }
        }

        loadDefinitions(filename);
    }
}
