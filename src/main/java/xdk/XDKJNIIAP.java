/*
 * Stands in for a store: its lifecycle hooks do nothing, BuyItem echoes the item id, and Store
 * recognises only one query. It also keeps a static item table: AllocateItems sizes it, SetItem
 * fills it, and Items2C sends it to native code through XDKJNIActivity.ExecuteCall.
 */
package xdk;

import android.content.Intent;

// the base class has an OK implementation, but you won't be able to 'buy' anything, of course
public class XDKJNIIAP
{
    static public class _Item
    {
        public int index;
        public String tags[];
    }
    
    /**
     * Null until AllocateItems runs; each slot stays null until SetItem fills it.
     */
    static public _Item items[] = null;

    static public void AllocateItems(int n)
    {
        items = new _Item[n];
    }
    
    /**
     * Needs every slot filled, since each item's tags are read; three items send N_ITEMS "3" and
     * then three ADD_ITEM calls.
     */
    static public void Items2C()
    {
        XDKJNIActivity.ExecuteCall("N_ITEMS", new String[] { Integer.toString(items.length) });
        for (int i=0; i<items.length; i++)
            XDKJNIActivity.ExecuteCall("ADD_ITEM", items[i].tags);        
    }

    /**
     * cc must lie within the allocated size; the arguments are copied into the slot's tags.
     */
    static public void SetItem(int cc, String... args)
    {
        items[cc] = new _Item();
        items[cc].index = cc;
        String as[] = new String[args.length];
        int c = 0;
        for (String arg : args)
            as[c++] = arg;
        items[cc].tags = as;
    }

    public static final int XDK_CONSUMABILE    = 1;
    public static final int XDK_DURABLE        = 2;
    public static final int XDK_SUBSCRIPTION   = 3;
    
    public static final int XDK_STORE_LOGIN           = 0;
    public static final int XDK_STORE_TITLE           = 1;
    public static final int XDK_STORE_LIST_ITEMS      = 2;
    public static final int XDK_STORE_RESTORE_ITEMS   = 3;
    public static final int XDK_STORE_ITEM_FIELD      = 4;
    public static final int XDK_QUERY_ITEM            = 5;
    public static final int XDK_STORE_OPEN            = 6;
    public static final int XDK_STORE_BUY             = 7;
    public static final int XDK_STORE_DEALDONE        = 8;
    public static final int XDK_INIT_ITEM             = 9;
    public static final int XDK_GET_AUTOAUTH          = 109;

    public static final int XDK_STORE_ITEM            = 1000;

    /**
     * Static, so the activity passed to the most recent onStart is shared by every instance.
     */
    public static XDKJNIActivity activity;

    public void onStart(XDKJNIActivity _activity)
    {
        activity = _activity;
    }

    public void onResume() { }

    public boolean HandleActivityResults(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public String BuyItem(int itemtype, String itemid)
    {
        return itemid;
    }

    /**
     * Only key -100 is recognised and answers "google"; every other key, including the store codes
     * above, gives "0".
     */
    public String Store(int key, final String s1, final String s2, final String s3)
    {
        String result_str;

        switch (key)
        {
            case -100:
                result_str = "google";
                break;
            default:
                result_str = "0";
                break;
        }

        return(result_str);
    }
}
