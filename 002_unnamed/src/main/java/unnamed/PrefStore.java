/*
 * Persists the application's settings, place lists, login data, color tables and rule tables in
 * MIDP record stores, one store per name with a single record in each. Cached reads go through the
 * static cache Hashtable keyed by store name: a hit returns the shared object, and a miss locks
 * the cache, reads and decodes the record, and caches the result only if a record exists. Cached
 * writes lock the cache, write the record through writeRecord and then put the new value into the
 * cache, so later reads see it even when the write itself failed. Structured data is stored as
 * TxNode trees encoded with TxNode.encode, other values as raw bytes or UTF-8 strings, and several
 * readers skip the cache and decode the record on every call. Loaders such as applyColorMode,
 * loadPrefConfig and loadCityNames copy stored data into static fields here and into StyleTable
 * and ConstantTables.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Every member is static, so store names, cached values and the loaded fields are shared by all
 * callers in the process.
 */
public final class PrefStore

{

    /**
     * Maps a record-store name to the value last read or written for it, held as a Vector, String,
     * byte[], TxNode or Section depending on the store; its monitor also serializes the
     * record-store access done by the caching methods. Cached objects are handed out as they are,
     * so a caller that changes a returned Vector changes what every later read sees.
     */
    private static Hashtable cache = new Hashtable();

    public static String serviceNumbers[] = {
        "10086", "5550100199"
    };

    public static String userId = "";

    /**
     * Set from the request's menu title by setServerConfig, and from message 0 of the stored city
     * config by loadCityNames.
     */
    public static String provinceName;

    /**
     * Server-supplied node that saveCityNames extends with a child of city names and stores under
     * "feedback"; loadCityNames decodes it back from there.
     */
    public static TxNode cityConfig;

    /**
     * Rows whose first column saveCityNames uses as the city name.
     */
    public static String cityTable[][];

    /**
     * Built from cityTable by saveCityNames; setServerConfig sets it back to null so the next save
     * rebuilds it from the new table.
     */
    public static String cityNames[];

    /**
     * Message 0 of the "airport" record, filled in by loadCityNames.
     */
    public static String airport = "";

    /**
     * Scheme label for road colors, taken from message 0 of the stored node by applyColorMode or
     * passed in to setRoadColor; the next two fields work the same way for polygons and other
     * colors.
     */
    public static String roadColor;

    public static String polygonColor;

    public static String otherColor;

    /**
     * Today's date key as built by checkDate, paired with dayCounter.
     */
    public static String dateKey;

    /**
     * Counter kept in the stored time base after the last hyphen; checkDate sets it back to 1 when
     * the stored date is not today.
     */
    public static int dayCounter;

    /**
     * Version and data of the traffic rules; loadTrafficRules fills both from message 0 and child
     * 0 of the "trafficRules" node.
     */
    public static String trafficRulesVersion;

    public static TxNode trafficRulesData;

    /**
     * Per-entry counters; loadHelpCount makes sure there are at least 11 bytes.
     */
    public static byte helpCounts[];

    /**
     * Parallel to menuIds: loadMenu fills index i of both from message i and value i of the stored
     * menu node.
     */
    public static String menuNames[];

    public static int menuIds[];

    /**
     * Newest version reported by the server; isUpdateAvailable compares it with clientVersion.
     */
    public static String latestVersion;

    public static String updateUrl;

    public static String updateFile;

    public static String clientVersion;

    /**
     * Index of the value that the color-table builders read from children carrying more than three
     * values: 1 in day mode, 3 in night mode.
     */
    public static int colorMode;

    /**
     * Entries parsed from the "cities" record by loadCities, kept for the life of the process once
     * non-empty.
     */
    private static Vector cityCache;

    public static String serverUrls[] = {
        "http://tn50.navhost.example/nav5x/tv?flag=1", "http://tn50.navhost.example/nav5x/tv?flag=1", "http://tn50.navhost.example/nav5x/tv?flag=1", "http://gw.navhost.example:9038/nav5x/tv?flag=1", "http://172.16.10.7:8080/nav5x/tv?flag=1", "http://gw.navhost.example:9088/nav5x/tv?flag=1"
    };

    /**
     * Opens an existing store (the create flag is false, so a missing store throws and yields
     * null) and returns its first record, or null when the store is empty or any
     * RecordStoreException occurs. writeRecord overwrites the existing record rather than adding a
     * second one, so stores written here hold a single record and "first" is that record.
     */
    private static byte[] readRecord(String recordName)
    {
        RecordStore recordStore = null;
        byte bRecord[] = null;
        RecordEnumeration recordEnumeration = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordName, false);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (recordEnumeration.hasNextElement())
                bRecord = recordEnumeration.nextRecord();
        }
        catch (RecordStoreException recordstoreexception)
        {
            // The finally block still runs after this return, so the enumeration is released and
            // the store closed on the error path too.
            return null;
        }
        finally
        {
            // The enumeration is destroyed before the store is closed, since it belongs to the
            // open store.
            if (recordEnumeration != null)
                recordEnumeration.destroy();
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException recordstoreexception1) { }
        }
        return bRecord;
    }

    /**
     * Replaces the single record of the named store, creating the store when it does not exist; a
     * null name or null data makes this a silent no-op. Failures other than storage-full are
     * dropped, so the caller gets no signal that the write was lost.
     */
    private static void writeRecord(String recordName, byte recordData[])
    {
        if (recordName == null || recordData == null)
            return;
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordName, true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            // Overwriting the first record in place keeps the store at one record; addRecord is
            // used only when the store is still empty.
            if (recordEnumeration.hasNextElement())
                recordStore.setRecord(recordEnumeration.nextRecordId(), recordData, 0, recordData.length);
            else
                recordStore.addRecord(recordData, 0, recordData.length);
        }
        catch (RecordStoreException recordstoreexception)
        {
            if (recordstoreexception instanceof RecordStoreFullException)
            {
                // block until the storage-full report has been handled
                MainController.ready = false;
                // ready is cleared before the error is reported, so a flag left true by an earlier
                // report cannot end this wait at once; the calling thread spins, yielding, until
                // something elsewhere sets ready again.
                ErrorLog.logger.handleError(recordstoreexception);
                do
                {
                    if (MainController.ready)
                        break;
                    Thread.yield();
                } while (true);
            }
            return;
        }
        finally
        {
            if (recordEnumeration != null)
                recordEnumeration.destroy();
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException recordstoreexception1) { }
        }
    }

    /**
     * Removes the cached value and then deletes the store, both under the cache lock, so a reader
     * that takes the lock afterwards finds neither. A failed delete, such as for a store that does
     * not exist, is ignored and the cache entry stays removed.
     */
    public static void deleteStore(String recordName)
    {
        if (recordName == null)
            return;
        synchronized (cache)
        {
            cache.remove(recordName);
            try
            {
                RecordStore.deleteRecordStore(recordName);
            }
            catch (RecordStoreException recordstoreexception) { }
        }
    }

    /**
     * Writes the encoded node without touching the cache, so a store written only this way must
     * not also be read through a caching getter, or the getter keeps an older value. Null name or
     * node does nothing.
     */
    private static void saveArray(String recordName, TxNode txNode)
    {
        if (recordName == null || txNode == null)
        {
            return;
        } else
        {
            byte recordData[] = TxNode.encode(txNode);
            writeRecord(recordName, recordData);
            return;
        }
    }

    /**
     * Inverse of encodeInts: turns the node's binary payload back into ints through
     * ByteUtil.toInts; a null node gives null.
     */
    private static int[] decodeInts(TxNode txNode)
    {
        if (txNode == null)
        {
            return null;
        } else
        {
            byte bDatas[] = txNode.binary;
            int iDst[] = ByteUtil.toInts(bDatas);
            return iDst;
        }
    }

    /**
     * Wraps the ints, converted by ByteUtil.toBytes, as the binary payload of a new node; null
     * input gives null.
     */
    private static TxNode encodeInts(int iData[])
    {
        if (iData == null)
        {
            return null;
        } else
        {
            TxNode txNode = new TxNode();
            txNode.binary = ByteUtil.toBytes(iData);
            return txNode;
        }
    }

    /**
     * Null-safe form of Element.matches; if either side is null the places are treated as
     * different.
     */
    private static boolean isSamePlace(Element e1, Element e2)
    {
        if (e1 == null || e2 == null)
        {
            return false;
        } else
        {
            return e1.matches(e2);
        }
    }

    /**
     * Returns the cached Vector for the store if there is one; otherwise it decodes each child of
     * the stored node into an Element. The new Vector is cached only when the record has at least
     * one child, so for a missing or empty store every call returns a fresh empty Vector, and
     * changes to it are lost unless they are saved.
     */
    private static Vector loadPlaces(String placeName)
    {
        Vector vector = (Vector)cache.get(placeName);
        if (vector != null)
            return vector;
        vector = new Vector();
        TxNode txNode = null;
        synchronized (cache)
        {
            byte recordData[] = readRecord(placeName);
            if (recordData != null)
                txNode = TxNode.decode(recordData, 0);
            if (txNode != null && txNode.getChildCount() > 0)
            {
                for (int i = 0; i < txNode.getChildCount(); i++)
                    vector.addElement(Element.fromNode(txNode.getChild(i)));

                cache.put(placeName, vector);
            }
        }
        return vector;
    }

    /**
     * true selects "favorites" and false "recentstops", the same mapping as getPlaces; duplicates
     * are removed before saving.
     */
    public static void savePlaces(Vector vector, boolean flag)
    {
        saveVector(flag ? "favorites" : "recentstops", vector, true);
    }

    /**
     * Saves without duplicate removal; addCity already refuses cities whose names are already
     * present.
     */
    private static void putVector(String recordName, Vector vector)
    {
        saveVector(recordName, vector, false);
    }

    /**
     * Removes, in place, each Element that matches the first earlier element with the same hash,
     * keeping the earliest one. Only the first element seen for a hash serves as the reference, so
     * a later element with that hash that does not match it is kept.
     */
    private static void removeDuplicates(Vector vector)
    {
        Hashtable firstIndexByHash = new Hashtable();
        Vector duplicateIndexes = new Vector();
        for (int i = 0; i < vector.size(); i++)
        {
            Element element = (Element)vector.elementAt(i);
            // A hash of 0 is taken to mean not yet computed.
            if (element.hash == 0)
                element.computeHash();
            Integer hash = new Integer(element.hash);
            Integer firstIndex = (Integer)firstIndexByHash.get(hash);
            if (firstIndex != null)
            {
                Element first = (Element)vector.elementAt(firstIndex.intValue());
                if (first.matches(element))
                    duplicateIndexes.addElement(new Integer(i));
                // Skipping the put keeps the map pointing at the first index seen for this hash.
                continue;
            }
            firstIndexByHash.put(hash, new Integer(i));
        }

        // The indexes were collected in ascending order and each removal shifts the later elements
        // left by one; for duplicates at 2 and 5, the second removal uses 5 - 1 = 4.
        for (int j = 0; j < duplicateIndexes.size(); j++)
        {
            Integer duplicateIndex = (Integer)duplicateIndexes.elementAt(j);
            vector.removeElementAt(duplicateIndex.intValue() - j);
        }

    }

    /**
     * Optionally removes duplicates in place, encodes at most the first 100 elements as children,
     * then writes and caches. The Vector itself is cached, so a list longer than 100 is fully
     * visible until restart while only its first 100 entries come back from the store. Null name
     * or Vector does nothing.
     */
    public static void saveVector(String recordName, Vector vector, boolean performDedup)
    {
        if (recordName == null || vector == null)
        {
            return;
        } else
        {
            if (performDedup)
                removeDuplicates(vector);
            TxNode txNode = new TxNode();
            for (int i = 0; i < vector.size() && i < 100; i++)
                txNode.addChild(((Element)vector.elementAt(i)).toNode());

            putCached(recordName, txNode, vector);
            return;
        }
    }

    /**
     * Writes the encoded node and caches obj, which may be another form of the same data, such as
     * the Vector or Section a node was built from. Both steps run under the lock so locked readers
     * see them together; the cache is updated even if the write failed.
     */
    private static void putCached(String recordName, TxNode txNode, Object obj)
    {
        synchronized (cache)
        {
            saveArray(recordName, txNode);
            cache.put(recordName, obj);
        }
    }

    /**
     * Same as putCached for raw bytes; the cached array is the caller's array itself.
     */
    private static void putBytes(String recordName, byte value[])
    {
        synchronized (cache)
        {
            writeRecord(recordName, value);
            cache.put(recordName, value);
        }
    }

    /**
     * Returns the cached string, or decodes the stored record as UTF-8 and caches it. A missing
     * record returns null and leaves the cache empty, so the store is read again on the next call.
     */
    public static String getString(String recordName)
    {
        if (recordName == null)
            return null;
        String stringValue = (String)cache.get(recordName);
        if (stringValue != null)
            return stringValue;
        synchronized (cache)
        {
            byte recordData[] = null;
            recordData = readRecord(recordName);
            if (recordData != null)
                try
                {
                    stringValue = new String(recordData, "utf-8");
                    cache.put(recordName, stringValue);
                }
                catch (Exception exception)
                {
                    deleteStore("cattreeversion");
                    exception.printStackTrace();
                }
        }
        return stringValue;
    }

    /**
     * Stores the value as UTF-8 bytes. The cache is updated even when encoding or writing fails,
     * so the value stays readable in memory until restart.
     */
    public static void putString(String recordName, String value)
    {
        if (recordName == null || value == null)
            return;
        synchronized (cache)
        {
            try
            {
                writeRecord(recordName, value.getBytes("utf-8"));
            }
            catch (Exception exception)
            {
                Exception exception1 = exception;
                exception1.printStackTrace();
            }
            cache.put(recordName, value);
        }
    }

    /**
     * Looks for the first live entry (state 2 entries are skipped) matching element. addPlace
     * stamps each entry it inserts with notes "-1", and such an entry is removed outright; an
     * entry with other non-null notes is kept but set to state 2, which hides it from the lookups
     * in this class. Entries with null notes never match. The list is saved whether or not
     * anything matched.
     */
    public static void removePlace(Element element, boolean isFavorite)
    {
        Vector vector = getPlaces(isFavorite);
        for (int i = 0; i < vector.size(); i++)
        {
            Element element1 = (Element)vector.elementAt(i);
            if (element1.state == 2)
                continue;
            if ("-1".equals(element1.notes) && isSamePlace(element1, element))
            {
                vector.removeElementAt(i);
                break;
            }
            if (element1.notes != null && !element1.notes.equals("-1") && isSamePlace(element1, element))
            {
                element1.state = 2;
                break;
            }
        }

        savePlaces(vector, isFavorite);
    }

    /**
     * true selects the favorites list, false the recent stops.
     */
    public static Vector getPlaces(boolean isFavorite)
    {
        if (isFavorite)
            return loadPlaces("favorites");
        else
            return loadPlaces("recentstops");
    }

    /**
     * The node round trip through toNode and fromNode gives an independent copy, so the caller's
     * element is never stored or changed. The first live match is removed or set to state 2 by the
     * same rule as removePlace, and then the copy goes to the head. Returns false only for a null
     * element.
     */
    public static boolean addPlace(Element element, boolean isFavorite)
    {
        if (element == null)
            return false;
        Element element1 = Element.fromNode(element.toNode());
        // Type 7 marks the current place (see isCurrent); it is kept only when isFavorite is true
        // and otherwise cleared to 0.
        if (element1.type == 7 && !isFavorite)
            element1.type = 0;
        // The flag is passed straight to getPlaces, where true selects favorites.
        Vector vector = getPlaces(isFavorite);
        for (int i = 0; i < vector.size(); i++)
        {
            Element element2 = (Element)vector.elementAt(i);
            if (element2.state == 2)
                continue;
            if ("-1".equals(element2.notes) && isSamePlace(element2, element1))
            {
                vector.removeElementAt(i);
                break;
            }
            if (element2.notes != null && !element2.notes.equals("-1") && isSamePlace(element2, element1))
            {
                element2.state = 2;
                break;
            }
        }

        // State 1 and notes "-1" mark the entry as added here, so a later removePlace or addPlace
        // deletes it instead of hiding it.
        element1.state = 1;
        element1.notes = "-1";
        vector.insertElementAt(element1, 0);
        // A full list of 100 plus the new head makes 101, and removing index 100 drops the oldest
        // tail entry, so a list that started at 100 or fewer stays at 100.
        if (vector.size() > 100)
            vector.removeElementAt(vector.size() - 1);
        savePlaces(vector, isFavorite);
        return true;
    }

    /**
     * Works only on favorites. For the first live match, the caller's element itself, not a copy,
     * takes displayName and replaces the stored entry at the head; when the stored entry carried
     * notes other than "-1", the element also gets state 3. With no match the list is saved
     * unchanged and the element is not added.
     */
    public static void renamePlace(Element element, String displayName)
    {
        if (element == null || displayName == null)
        {
            return;
        } else
        {
            Vector vector = getPlaces(true);
            for (int i = 0; i < vector.size(); i++)
            {
                Element element1 = (Element)vector.elementAt(i);
                if (element1.state == 2)
                    continue;
                if ("-1".equals(element1.notes) && isSamePlace(element1, element))
                {
                    element.name = displayName;
                    vector.removeElement(element1);
                    vector.insertElementAt(element, 0);
                    break;
                }
                if (element1.notes != null && !element1.notes.equals("-1") && isSamePlace(element1, element))
                {
                    element.name = displayName;
                    element.state = 3;
                    vector.removeElement(element1);
                    vector.insertElementAt(element, 0);
                    break;
                }
            }

            savePlaces(vector, true);
            return;
        }
    }

    /**
     * The road, polygon and other color nodes are kept as raw encoded bytes; applyColorMode reads
     * them back through getBytesCached.
     */
    private static void saveColorRoad(byte bDatas[])
    {
        putBytes("colorroad", bDatas);
    }

    private static void saveColorPolygon(byte bDatas[])
    {
        putBytes("colorpolygon", bDatas);
    }

    private static void saveColorOthers(byte bDatas[])
    {
        putBytes("colorothers", bDatas);
    }

    /**
     * Cache-through read of raw bytes; a missing record returns null and is not cached.
     * readBytesCached below follows the same steps.
     */
    private static byte[] getBytesCached(String recordName)
    {
        byte bDatas[] = (byte[])cache.get(recordName);
        if (bDatas != null)
            return bDatas;
        synchronized (cache)
        {
            bDatas = readRecord(recordName);
            if (bDatas != null)
                cache.put(recordName, bDatas);
        }
        return bDatas;
    }

    /**
     * The node itself is cached, so getPrefData hands out the same instance that was saved.
     */
    private static void savePrefData(TxNode txNode)
    {
        putCached("prefdata", txNode, txNode);
    }

    /**
     * Decodes the "prefdata" record once and caches the node; returns null when there is no
     * record. The getters below treat each child as an entry whose value 0 is its id.
     */
    public static TxNode getPrefData()
    {
        TxNode txNode = (TxNode)cache.get("prefdata");
        if (txNode == null)
        {
            synchronized (cache)
            {
                byte recordData[] = readRecord("prefdata");
                if (recordData != null)
                {
                    txNode = TxNode.decode(recordData, 0);
                    cache.put("prefdata", txNode);
                }
            }
        }
        return txNode;
    }

    /**
     * Holds the encoded city config that saveCityNames builds and loadCityNames reads back.
     */
    private static void saveFeedback(byte recordData[])
    {
        putBytes("feedback", recordData);
    }

    private static byte[] getFeedback()
    {
        return readBytesCached("feedback");
    }

    private static byte[] readBytesCached(String recordName)
    {
        byte bDatas[] = (byte[])cache.get(recordName);
        if (bDatas != null)
            return bDatas;
        synchronized (cache)
        {
            bDatas = readRecord(recordName);
            if (bDatas != null)
                cache.put(recordName, bDatas);
        }
        return bDatas;
    }

    /**
     * Stores five strings in a fixed order: userId, password, token, a carried-over value, extra;
     * getLoginInfo returns them at the same indexes. The fourth slot is kept from the stored login
     * info, or, when there is none or it is null, set to the current time in milliseconds as
     * decimal text, so it holds the time of the first save until clearLoginInfo.
     */
    public static void saveLoginInfo(String userId, String password, String token, String extra)
    {
        Vector vecAttr = getLoginInfo();
        String sVar = "";
        // A clock reading of 123456 ms, for example, is stored as "123456" and reused by every
        // later save.
        if (vecAttr == null || vecAttr.elementAt(3) == null)
            sVar = sVar + System.currentTimeMillis();
        else
            sVar = (String)vecAttr.elementAt(3);
        TxNode node = new TxNode();
        node.addMessage(userId);
        node.addMessage(password);
        node.addMessage(token);
        node.addMessage(sVar);
        node.addMessage(extra);
        Vector v = new Vector();
        v.addElement(userId);
        v.addElement(password);
        v.addElement(token);
        v.addElement(sVar);
        v.addElement(extra);
        putCached("logininfo", node, v);
    }

    /**
     * deleteStore drops both the store and its cached Vector; the cached device id in AppInfo is
     * cleared with it.
     */
    public static void clearLoginInfo()
    {
        deleteStore("logininfo");
        AppInfo.cachedDeviceId = "";
    }

    /**
     * Returns the cached Vector or rebuilds it from messages 0 to 4 of the stored node; null when
     * nothing is stored.
     */
    public static Vector getLoginInfo()
    {
        Vector login = (Vector)cache.get("logininfo");
        if (login != null)
            return login;
        synchronized (cache)
        {
            TxNode txNode = null;
            byte recordData[] = null;
            recordData = readRecord("logininfo");
            if (recordData != null)
                txNode = TxNode.decode(recordData, 0);
            if (txNode != null)
            {
                login = new Vector();
                String message0 = txNode.getMessage(0);
                login.addElement(message0);
                String message1 = txNode.getMessage(1);
                login.addElement(message1);
                String message2 = txNode.getMessage(2);
                login.addElement(message2);
                String message3 = txNode.getMessage(3);
                login.addElement(message3);
                String message4 = txNode.getMessage(4);
                login.addElement(message4);
                cache.put("logininfo", login);
            }
        }
        return login;
    }

    /**
     * Null is ignored; the bytes are written and cached under "entitlement".
     */
    public static void saveEntitlement(byte recordData[])
    {
        if (recordData == null)
            return;
        putBytes("entitlement", recordData);
    }

    /**
     * Returns the id (value 0) of the pref entry at index, or -1 for a negative or out-of-range
     * index or when no pref data is stored.
     */
    public static int getPrefIdAt(int index)
    {
        if (index < 0)
            return -1;
        TxNode prefData = getPrefData();
        if (prefData == null)
            return -1;
        if (index < prefData.getChildCount())
        {
            TxNode prefChild0 = prefData.getChild(index);
            return (int)prefChild0.getValue(0);
        } else
        {
            return -1;
        }
    }

    /**
     * Linear search for the first entry whose value 0 equals id; returns that entry's message 0,
     * or "" when nothing matches.
     */
    public static String getPrefStringById(int id)
    {
        TxNode prefRoot0 = getPrefData();
        if (prefRoot0 != null)
        {
            for (int i = 0; i < prefRoot0.getChildCount(); i++)
            {
                TxNode prefEntry = prefRoot0.getChild(i);
                if (prefEntry.getValue(0) != id)
                    continue;
                String message0 = prefEntry.getMessage(0);
                return message0;
            }

        }
        return "";
    }

    /**
     * Returns the values after the id. For example, an entry with values [5, 10, 20] gives {10,
     * 20} for id 5, and an entry holding only its id gives an empty array. null when no entry
     * matches.
     */
    public static int[] getPrefIntsById(int id)
    {
        TxNode prefRoot0 = getPrefData();
        if (prefRoot0 != null)
        {
            for (int i = 0; i < prefRoot0.getChildCount(); i++)
            {
                TxNode prefEntry = prefRoot0.getChild(i);
                if (prefEntry.getValue(0) != id)
                    continue;
                int iValues[] = new int[prefEntry.getValueCount() - 1];
                for (int j = 1; j < prefEntry.getValueCount(); j++)
                    iValues[j - 1] = (int)prefEntry.getValue(j);

                return iValues;
            }

        }
        return null;
    }

    /**
     * Pairs by index with the values, starting at 1, so message 0 is left out: an entry with three
     * values and messages [a, b, c] gives {b, c}.
     */
    public static String[] getPrefStringsById(int id)
    {
        TxNode prefRoot0 = getPrefData();
        if (prefRoot0 != null)
        {
            for (int i = 0; i < prefRoot0.getChildCount(); i++)
            {
                TxNode prefEntry = prefRoot0.getChild(i);
                if (prefEntry.getValue(0) != id)
                    continue;
                String values[] = new String[prefEntry.getValueCount() - 1];
                for (int j = 1; j < prefEntry.getValueCount(); j++)
                    values[j - 1] = prefEntry.getMessage(j);

                return values;
            }

        }
        return null;
    }

    /**
     * Finds an entry with this id whose value at some index from 1 on equals value, and returns
     * the message at the same index. With values [5, 1, 2] and messages [m0, m1, m2], id 5 and
     * value 2 give m2. If an entry has no such value, the search goes on to later entries with the
     * same id; "" when none has it.
     */
    public static String getPrefStringByValue(int id, int value)
    {
        TxNode prefRoot0 = getPrefData();
        if (prefRoot0 != null)
        {
            for (int i = 0; i < prefRoot0.getChildCount(); i++)
            {
                TxNode prefEntry = prefRoot0.getChild(i);
                if (prefEntry.getValue(0) != id)
                    continue;
                for (int val = 1; val < prefEntry.getValueCount(); val++)
                    if ((long)value == prefEntry.getValue(val))
                    {
                        String message0 = prefEntry.getMessage(val);
                        return message0;
                    }

            }

        }
        return "";
    }

    /**
     * Reads each entry's id (value 0) and default (value 1) and publishes the ids as
     * ConstantTables.shiftTable. Only when there is no "prefconfig" record does it build
     * ConstantTables.codeTable, indexed by id and sized to the largest id + 1, fill in the
     * defaults and persist it; when a record exists, the table already restored by loadPrefConfig
     * is left alone. For example, ids 2 and 5 with values 7 and 9 give codeTable [0, 0, 7, 0, 0,
     * 9].
     */
    private static void applyPrefConfig(TxNode prefRoot)
    {
        int prefCount = prefRoot.getChildCount();
        int prefIds[] = new int[prefCount];
        int prefValues[] = new int[prefCount];
        int maxPrefId = 0;
        for (int i = 0; i < prefCount; i++)
        {
            TxNode prefEntry = prefRoot.getChild(i);
            prefIds[i] = (int)prefEntry.getValue(0);
            if (maxPrefId < prefIds[i])
                maxPrefId = prefIds[i];
            prefValues[i] = (int)prefEntry.getValue(1);
        }

        ConstantTables.shiftTable = prefIds;
        byte bConfig[] = readRecord("prefconfig");
        if (bConfig == null)
        {
            ConstantTables.codeTable = new int[maxPrefId + 1];
            for (int i = 0; i < prefCount; i++)
                ConstantTables.codeTable[prefIds[i]] = prefValues[i];

            try
            {
                savePrefConfigData();
            }
            catch (Exception exception)
            {
                // A failed save is ignored; the table just built in memory stays in use.
                return;
            }
            return;
        }
        return;
    }

    /**
     * Runs under the cache lock; if applying the config throws, the node is not saved as pref data
     * and the exception is dropped.
     */
    public static void savePrefConfig(TxNode prefRoot)
    {
        synchronized (cache)
        {
            try
            {
                applyPrefConfig(prefRoot);
                savePrefData(prefRoot);
            }
            catch (Exception ex) { }
        }
    }

    /**
     * Sets the label, loads the road table into StyleTable using the current colorMode, then
     * stores the node so applyColorMode can rebuild the table later. A failed save is ignored. The
     * polygon and other-color setters below follow the same steps.
     */
    public static void setRoadColor(String colorScheme, TxNode colorRoot)
    {
        synchronized (cache)
        {
            roadColor = colorScheme;
            StyleTable.loadLevelTable(buildColorRoadTable(colorRoot));
            try
            {
                saveRoadColorData(colorRoot);
            }
            catch (Exception exception) { }
        }
    }

    public static void setPolygonColor(String colorScheme, TxNode colorRoot)
    {
        synchronized (cache)
        {
            polygonColor = colorScheme;
            StyleTable.loadColorTable(buildColorPolygonTable(colorRoot));
            try
            {
                savePolygonColorData(colorRoot);
            }
            catch (Exception exception) { }
        }
    }

    public static void setOtherColor(String colorScheme, TxNode colorRoot)
    {
        synchronized (cache)
        {
            otherColor = colorScheme;
            StyleTable.loadColors(buildColorOtherTable(colorRoot));
            try
            {
                saveOtherColorData(colorRoot);
            }
            catch (Exception exception) { }
        }
    }

    /**
     * Copies the province, config node and city rows from the request, and clears cityNames so
     * saveCityNames rebuilds them from the new rows before storing the config. Failures while
     * saving are dropped.
     */
    public static void setServerConfig(ServerRequest serverRequest)
    {
        synchronized (cache)
        {
            provinceName = serverRequest.menuTitle;
            cityConfig = serverRequest.menuPacket;
            cityTable = serverRequest.menuOptions;
            cityNames = null;
            try
            {
                saveCityNames(cityConfig);
            }
            catch (Exception exception) { }
        }
    }

    /**
     * Keeps the version in memory and stores only rulesData; trafficRulesData is not updated here.
     * loadTrafficRules later reads the version from message 0 and the data from child 0 of the
     * stored node, not from the version passed in.
     */
    public static void setTrafficRules(String version, TxNode rulesData)
    {
        synchronized (cache)
        {
            trafficRulesVersion = version;
            try
            {
                saveTrafficRulesData(rulesData);
            }
            catch (Exception exception) { }
        }
    }

    /**
     * Expects five elements in this order: String, int[], int[], byte[], int[][]; another type at
     * any index throws ClassCastException. They are stored as message 0 plus children 0 to 3,
     * child 3 holding one child per row of the table, which is the layout getRules decodes. The
     * given Vector itself is what gets cached.
     */
    public static void saveRules(Vector rulesTable)
    {
        String status = (String)rulesTable.elementAt(0);
        int settings[] = (int[])rulesTable.elementAt(1);
        int profileIds[] = (int[])rulesTable.elementAt(2);
        byte bytesData[] = (byte[])rulesTable.elementAt(3);
        int keyTable[][] = (int[][])rulesTable.elementAt(4);
        TxNode rulesNode = new TxNode();
        rulesNode.addMessage(status);
        rulesNode.addChild(encodeInts(settings));
        rulesNode.addChild(encodeInts(profileIds));
        TxNode bytesNode = new TxNode();
        bytesNode.binary = bytesData;
        rulesNode.addChild(bytesNode);
        TxNode keyTableNode = new TxNode();
        for (int i = 0; i < keyTable.length; i++)
            keyTableNode.addChild(encodeInts(keyTable[i]));

        rulesNode.addChild(keyTableNode);
        putCached("rules", rulesNode, rulesTable);
    }

    /**
     * Returns the cached Vector, or rebuilds the five elements from the stored node in the order
     * saveRules wrote them; null when nothing is stored.
     */
    public static Vector getRules()
    {
        Vector rules = (Vector)cache.get("rules");
        if (rules != null)
            return rules;
        synchronized (cache)
        {
            TxNode txNode = null;
            byte recordData[] = null;
            recordData = readRecord("rules");
            if (recordData != null)
                txNode = TxNode.decode(recordData, 0);
            if (txNode != null)
            {
                rules = new Vector();
                rules.addElement(txNode.getMessage(0));
                rules.addElement(decodeInts(txNode.getChild(0)));
                rules.addElement(decodeInts(txNode.getChild(1)));
                rules.addElement(txNode.getChild(2).binary);
                TxNode child3 = txNode.getChild(3);
                // With no rows stored, count stays 0 and an empty table is returned instead of
                // null.
                int count = 0;
                if (child3.getChildCount() > 0)
                    count = child3.getChildCount();
                int child3ints[][] = new int[count][];
                for (int i = 0; i < count; i++)
                    child3ints[i] = decodeInts(child3.getChild(i));

                rules.addElement(child3ints);
                cache.put("rules", rules);
            }
        }
        return rules;
    }

    public static void saveCatTreeVersion(String version)
    {
        putString("cattreeversion", version);
    }

    public static String getCatTreeVersion()
    {
        String cattreeversion = getString("cattreeversion");
        return cattreeversion;
    }

    /**
     * Writes the node and caches a Section built from it; getCatTree does not use that cached
     * Section and builds a new one from the record on each call.
     */
    public static void saveCatTree(TxNode catTree)
    {
        Section section = new Section(catTree);
        putCached("cattree", catTree, section);
    }

    /**
     * Reads and decodes the record on every call; null when nothing is stored.
     */
    public static Section getCatTree()
    {
        byte rmsData[] = readRecord("cattree");
        if (rmsData != null)
        {
            TxNode cattree = TxNode.decode(rmsData, 0);
            Section section = new Section(cattree);
            return section;
        } else
        {
            return null;
        }
    }

    /**
     * The audio and image inventories are plain UTF-8 strings read and written through the string
     * cache.
     */
    public static String getAudioInventory()
    {
        return getString("audioinventory");
    }

    public static void saveAudioInventory(String inventory)
    {
        putString("audioinventory", inventory);
    }

    public static String getImageInventory()
    {
        return getString("imageinventory");
    }

    public static void saveImageInventory(String inventory)
    {
        putString("imageinventory", inventory);
    }

    /**
     * Not cached: each call decodes the record and returns a new Vector of its messages, most
     * recent first as addSearchWord stores them. Empty when nothing is stored.
     */
    public static Vector getSearchWords()
    {
        Vector vector = new Vector();
        TxNode searchWords = null;
        byte recordData[] = readRecord("searchwords");
        if (recordData != null)
            searchWords = TxNode.decode(recordData, 0);
        if (searchWords != null && searchWords.getMessageCount() > 0)
        {
            for (int i = 0; i < searchWords.getMessageCount(); i++)
                vector.addElement(searchWords.getMessage(i));

        }
        return vector;
    }

    /**
     * Stores the trimmed word at the front; an exact, case-sensitive match already in the list is
     * moved instead of repeated. Null, empty or all-whitespace input is ignored. The list has no
     * length limit.
     */
    public static void addSearchWord(String word)
    {
        if (word == null)
            return;
        word = word.trim();
        if (word.length() == 0)
            return;
        Vector oldVar = getSearchWords();
        for (int i = 0; i < oldVar.size(); i++)
        {
            String s = (String)oldVar.elementAt(i);
            if (s.equals(word))
            {
                oldVar.removeElementAt(i);
                break;
            }
        }

        oldVar.insertElementAt(word, 0);
        TxNode searchWords = new TxNode();
        String oldWord = null;
        for (int i = 0; i < oldVar.size(); i++)
            searchWords.addMessage((String)oldVar.elementAt(i));

        saveArray("searchwords", searchWords);
    }

    /**
     * Raw bytes in the layout loadCities parses. cityCache is not reset here, so a list already
     * loaded stays in use until restart.
     */
    public static void saveCities(byte recordData[])
    {
        writeRecord("cities", recordData);
    }

    /**
     * Each int is converted to bytes through ByteUtil.toBytes.
     */
    public static void saveCitiesVersion(int value[])
    {
        byte bDatas[] = ByteUtil.toBytes(value);
        writeRecord("citiesversion", bDatas);
    }

    public static void saveCityVersion(String version)
    {
        putString("cityversion", version);
    }

    public static String getCityVersion()
    {
        String cityversion = getString("cityversion");
        return cityversion;
    }

    /**
     * Uses the platform default encoding, matching the plain new String in getTimeBase; null or
     * empty input is ignored.
     */
    public static void saveTimeBase(String timeBase)
    {
        if (timeBase == null || timeBase.length() == 0)
        {
            return;
        } else
        {
            writeRecord("timebase", timeBase.getBytes());
            return;
        }
    }

    private static String getTimeBase()
    {
        String sts = null;
        byte recordData[] = readRecord("timebase");
        if (recordData == null)
            return null;
        sts = new String(recordData);
        String s = sts;
        return s;
    }

    /**
     * Default platform encoding on both the write and the read in getServerAddress; null is
     * ignored and getServerAddress returns null when nothing is stored.
     */
    public static void saveServerAddress(String serverAddress)
    {
        if (serverAddress == null)
        {
            return;
        } else
        {
            byte recordData[] = serverAddress.getBytes();
            writeRecord("serveraddress", recordData);
            return;
        }
    }

    public static String getServerAddress()
    {
        byte recordData[] = readRecord("serveraddress");
        if (recordData == null)
        {
            return null;
        }
        return new String(recordData);
    }

    public static void saveMenuVersion(String version)
    {
        putString("menuversion", version);
    }

    public static String getMenuVersion()
    {
        String menuversion = getString("menuversion");
        return menuversion;
    }

    public static void saveMenuData(TxNode menuData)
    {
        saveArray("menudata", menuData);
    }

    /**
     * Fills menuNames and menuIds by index from the stored node's messages and values; the node
     * needs at least as many values as messages. With no record both arrays keep their current
     * contents.
     */
    public static void loadMenu()
    {
        byte data[] = readRecord("menudata");
        if (data != null)
        {
            TxNode dataNode = TxNode.decode(data, 0);
            menuNames = new String[dataNode.getMessageCount()];
            menuIds = new int[menuNames.length];
            for (int i = 0; i < menuIds.length; i++)
            {
                menuIds[i] = (int)dataNode.getValue(i);
                menuNames[i] = dataNode.getMessage(i);
            }

        }
    }

    private static TxNode getAirportData()
    {
        return TxNode.decode(readBytesCached("airport"), 0);
    }

    private static void saveTrafficRulesData(TxNode rulesData)
    {
        byte bDatas[] = TxNode.encode(rulesData);
        putBytes("trafficRules", bDatas);
    }

    /**
     * The flag selects "time2" over "time1". Negative times are not stored, so the -1 that getTime
     * returns always means missing.
     */
    public static void saveTime(long time, boolean flag)
    {
        if (time < 0L)
            return;
        String recordName = flag ? "time2" : "time1";
        byte bDatas[] = ByteUtil.toBytes(time);
        writeRecord(recordName, bDatas);
    }

    /**
     * Accepts only an 8-byte record and returns -1 for anything else.
     */
    public static long getTime(boolean flag)
    {
        String recordName = flag ? "time2" : "time1";
        byte data[] = readRecord(recordName);
        if (data != null && data.length == 8)
            return ByteUtil.toLong(data);
        return -1L;
    }

    /**
     * Asks the GPS receiver for one entry and returns it, or null when it has none.
     */
    public static GpsFix getFirstLocation()
    {
        Vector printCache = GpsReceiver.getInstance().getEntries(1);
        GpsFix gpsFix = null;
        if (printCache != null && printCache.size() > 0)
            gpsFix = (GpsFix)printCache.elementAt(0);
        return gpsFix;
    }

    /**
     * Adds a child of city names to cityConfig and stores the whole config as "feedback". When
     * cityNames is null and cityTable is set, as on the first call after setServerConfig, the
     * names come from column 0 of each row. Otherwise the names child added by an earlier call is
     * taken off, and the names are added again from cityNames.
     */
    private static void saveCityNames(TxNode cityConfig)
    {
        TxNode cNames = new TxNode();
        if (cityConfig != null)
        {
            int len;
            if (null == cityNames && cityTable != null)
            {
                cityNames = new String[cityTable.length];
                for (int i = 0; i < cityTable.length; i++)
                {
                    cityNames[i] = cityTable[i][0];
                    cNames.addMessage(cityNames[i]);
                }

            } else
            {
                // replace the previously appended name list
                cityConfig.removeChild(cityConfig.getChildCount() - 1);
                len = cityNames.length;
                int i = 0;
                do
                {
                    if (i >= len)
                        break;
                    cNames.addMessage(cityNames[i]);
                    i++;
                } while (true);
            }
            cityConfig.addChild(cNames);
            byte data[] = TxNode.encode(cityConfig);
            saveFeedback(data);
        }
    }

    /**
     * Sets colorMode to 3 for night and 1 otherwise, then reloads the stored road, polygon and
     * other-color nodes in that order, rebuilding each StyleTable table with values picked for the
     * new mode. It stops at the first node that is missing or has no message, leaving later tables
     * as they were; highlight colors are set only when all three load.
     */
    public static void applyColorMode(boolean nightMode)
    {
        colorMode = nightMode ? 3 : 1;
        byte data[] = getBytesCached("colorroad");
        TxNode roadColorNode = TxNode.decode(data, 0);
        if (null != roadColorNode && roadColorNode.getMessageCount() > 0)
        {
            roadColor = roadColorNode.getMessage(0);
            Hashtable htRoadColors = buildColorRoadTable(roadColorNode);
            StyleTable.loadLevelTable(htRoadColors);
        } else
        {
            return;
        }
        byte data1[] = getBytesCached("colorpolygon");
        TxNode polygonColorNode = TxNode.decode(data1, 0);
        if (null != polygonColorNode && polygonColorNode.getMessageCount() > 0)
        {
            polygonColor = polygonColorNode.getMessage(0);
            Hashtable htPolygonColors = buildColorPolygonTable(polygonColorNode);
            StyleTable.loadColorTable(htPolygonColors);
        } else
        {
            return;
        }
        byte data2[] = getBytesCached("colorothers");
        TxNode othersColorNode = TxNode.decode(data2, 0);
        if (null != othersColorNode && othersColorNode.getMessageCount() > 0)
        {
            otherColor = othersColorNode.getMessage(0);
            Hashtable htOtherColors = buildColorOtherTable(othersColorNode);
            StyleTable.loadColors(htOtherColors);
            int crosshair = 0xffffff;
            int labelColor = 255;
            StyleTable.setHighlightColors(crosshair, labelColor);
        } else
        {
            return;
        }
    }

    /**
     * Restores the version from message 0 and the rules from child 0 of the stored node; both
     * fields keep their values when nothing is stored.
     */
    public static void loadTrafficRules()
    {
        byte bConfig[] = getBytesCached("trafficRules");
        TxNode txNode;
        if ((txNode = TxNode.decode(bConfig, 0)) != null)
        {
            trafficRulesVersion = txNode.getMessage(0);
            trafficRulesData = txNode.getChild(0);
        }
    }

    /**
     * Maps each child's value 0 to a two-long array of color and value 2. A child with more than
     * three values holds one color per mode, so value[colorMode] is taken; otherwise value 1 is
     * used. For example, values [4, 100, 2, 300] in night mode give key 4 the array {300, 2}, and
     * values [4, 100, 2] give {100, 2}.
     */
    private static Hashtable buildColorRoadTable(TxNode txNode)
    {
        Hashtable ht = new Hashtable();
        if (txNode != null)
        {
            for (int i = 0; i < txNode.getChildCount(); i++)
            {
                long v[] = new long[2];
                TxNode t = txNode.getChild(i);
                v[0] = t.getValueCount() > 3 ? t.getValue(colorMode) : t.getValue(1);
                v[1] = t.getValue(2);
                ht.put(new Integer((int)t.getValue(0)), v);
            }

        }
        return ht;
    }

    /**
     * Same color choice as the road table, but each key maps to a single Long; values [4, 100, 2,
     * 300] in day mode give key 4 the value 100. The other-color table below is built the same
     * way.
     */
    private static Hashtable buildColorPolygonTable(TxNode txNode)
    {
        Hashtable ht = new Hashtable();
        if (txNode != null)
        {
            for (int i = 0; i < txNode.getChildCount(); i++)
            {
                TxNode t = txNode.getChild(i);
                if (t.getValueCount() > 3)
                {
                    Object obj = new Long(t.getValue(colorMode));
                    ht.put(new Integer((int)t.getValue(0)), obj);
                    continue;
                }
                Object obj1 = new Long(t.getValue(1));
                ht.put(new Integer((int)t.getValue(0)), obj1);
            }

        }
        return ht;
    }

    private static Hashtable buildColorOtherTable(TxNode txNode)
    {
        Hashtable ht = new Hashtable();
        if (txNode != null)
        {
            for (int i = 0; i < txNode.getChildCount(); i++)
            {
                TxNode t = txNode.getChild(i);
                if (t.getValueCount() > 3)
                {
                    Object obj = new Long(t.getValue(colorMode));
                    ht.put(new Integer((int)t.getValue(0)), obj);
                    continue;
                }
                Object obj1 = new Long(t.getValue(1));
                ht.put(new Integer((int)t.getValue(0)), obj1);
            }

        }
        return ht;
    }

    /**
     * Restores codeTable from the stored values, value i going to index i, then runs
     * applyPrefConfig on the stored pref data to rebuild shiftTable. Because the record exists,
     * applyPrefConfig does not overwrite the table restored here. Returns early when there is no
     * record or it holds no values.
     */
    public static void loadPrefConfig()
    {
        byte bConfig[] = readRecord("prefconfig");
        if (bConfig == null)
            return;
        TxNode txNode;
        if ((txNode = TxNode.decode(bConfig, 0)).getValueCount() == 0)
            return;
        ConstantTables.codeTable = new int[txNode.getValueCount()];
        for (int i = 0; i < ConstantTables.codeTable.length; i++)
            ConstantTables.codeTable[i] = (int)txNode.getValue(i);

        applyPrefConfig(getPrefData());
    }

    /**
     * setValue is called once per table entry in index order, matching loadPrefConfig, which reads
     * value i back into index i. The bytes are written and cached under "prefconfig".
     */
    public static void savePrefConfigData()
        throws Exception
    {
        TxNode txNode = new TxNode();
        for (int i = 0; i < ConstantTables.codeTable.length; i++)
            txNode.setValue(ConstantTables.codeTable[i]);

        byte bDatas[] = TxNode.encode(txNode);
        putBytes("prefconfig", bDatas);
    }

    private static void saveRoadColorData(TxNode txNode)
        throws Exception
    {
        byte bDatas[] = TxNode.encode(txNode);
        saveColorRoad(bDatas);
    }

    private static void savePolygonColorData(TxNode txNode)
        throws Exception
    {
        byte bDatas[] = TxNode.encode(txNode);
        saveColorPolygon(bDatas);
    }

    private static void saveOtherColorData(TxNode txNode)
        throws Exception
    {
        byte bData[] = TxNode.encode(txNode);
        saveColorOthers(bData);
    }

    /**
     * True at 100 or more entries, the same limit that saveVector and addPlace keep; hidden state
     * 2 entries count toward it.
     */
    public static boolean isListFull(boolean isFavoriteList)
    {
        Vector cntCache = getPlaces(isFavoriteList);
        int size = 0;
        if (cntCache != null)
            size = cntCache.size();
        if (size >= 100)
            return true;
        else
            return false;
    }

    /**
     * Sets airport from message 0 of the "airport" record, then decodes the stored city config
     * from "feedback" and takes provinceName from its message 0. cityConfig is replaced by the
     * decoded result even when that result is null.
     */
    public static void loadCityNames()
    {
        TxNode node = null;
        if ((node = getAirportData()) != null)
            if (node.getMessageCount() > 0)
                airport = node.getMessage(0);
        byte data[] = getFeedback();
        cityConfig = TxNode.decode(data, 0);
        if (cityConfig != null && cityConfig.getMessageCount() > 0)
            provinceName = cityConfig.getMessage(0);
    }

    /**
     * Builds today's key from Calendar as year, month and day joined by hyphens, the month passed
     * through AppInfo.formatTwoDigitsNext and the day through padTwoDigits. The stored time base
     * is split at its last hyphen because the date itself contains hyphens: a value ending in "-7"
     * gives counter 7 when the part before that hyphen equals today's key. Otherwise, or when
     * nothing is stored, the key becomes today and the counter 1. A stored value without a hyphen
     * or with a non-numeric tail throws here.
     */
    public static void checkDate()
    {
        String timeBase = getTimeBase();
        if (timeBase == null || timeBase.length() == 0)
        {
            dateKey = Calendar.getInstance().get(Calendar.YEAR) + "-";
            String currentDate = dateKey + AppInfo.formatTwoDigitsNext(Calendar.getInstance().get(Calendar.MONTH)) + "-" + AppInfo.padTwoDigits(Calendar.getInstance().get(Calendar.DATE));
            dateKey = currentDate;
            dayCounter = 1;
        } else
        {
            int midLineIdx = timeBase.lastIndexOf('-');
            dateKey = timeBase.substring(0, midLineIdx);
            String currentDate = Calendar.getInstance().get(Calendar.YEAR) + "-" + AppInfo.formatTwoDigitsNext(Calendar.getInstance().get(Calendar.MONTH)) + "-" + AppInfo.padTwoDigits(Calendar.getInstance().get(Calendar.DATE));
            dayCounter = Integer.parseInt(timeBase.substring(midLineIdx + 1));
            if (!dateKey.equalsIgnoreCase(currentDate))
            {
                dateKey = currentDate;
                dayCounter = 1;
            }
        }
    }

    /**
     * Name and address are messages 0 and 1; the node is written and cached as it is.
     */
    public static void savePdeServer(String name, String ip)
    {
        TxNode txNode = new TxNode();
        txNode.addMessage(name);
        txNode.addMessage(ip);
        putCached("pdeserver", txNode, txNode);
    }

    /**
     * A missing or shorter record is replaced with 11 zero bytes, so the stored counts are dropped
     * in that case.
     */
    public static void loadHelpCount()
    {
        helpCounts = readRecord("helpcount");
        if (helpCounts == null || helpCounts.length < 11)
            helpCounts = new byte[11];
    }

    /**
     * Writes the whole array; if loadHelpCount has not run and the array is null, writeRecord does
     * nothing.
     */
    public static void saveHelpCount()
    {
        writeRecord("helpcount", helpCounts);
    }

    /**
     * Writes a single byte 1 only when scanned is true; false leaves any existing record in place.
     */
    public static void markReferral(boolean scanned)
    {
        if (scanned)
        {
            byte code[] = {
                (byte)1
            };
            writeRecord("referralcode", code);
        }
    }

    /**
     * Keeps at most 50 cities in insertion order: a city whose name equals an existing one
     * (case-sensitive) is ignored, a new one is appended, and when the count passes 50 the oldest
     * at index 0 is dropped. The list is saved without duplicate removal.
     */
    public static void addCity(Element city)
    {
        Vector vector = getCitiesCache();
        for (int i = 0; i < vector.size(); i++)
        {
            Element element = (Element)vector.elementAt(i);
            if (element.name.equals(city.name))
                return;
        }

        vector.addElement(city);
        if (vector.size() > 50)
            vector.removeElementAt(0);
        putVector("citiescache", vector);
    }

    public static Vector getCitiesCache()
    {
        return loadPlaces("citiescache");
    }

    /**
     * Case-insensitive match against the names of live favorites; displayName must not be null.
     */
    public static boolean containsPlaceName(String displayName)
    {
        Vector vector = getPlaces(true);
        for (int i = 0; i < vector.size(); i++)
        {
            Element element = (Element)vector.elementAt(i);
            if (element.state != 2 && displayName.equalsIgnoreCase(element.name))
                return true;
        }

        return false;
    }

    public static void saveGpsMode(byte mode)
    {
        byte data[] = new byte[1];
        data[0] = mode;
        writeRecord("gpsMode", data);
    }

    /**
     * Returns the single stored byte, or -1 when the record is missing or not one byte long, so a
     * stored mode of -1 looks the same as no mode.
     */
    public static byte getGpsMode()
    {
        byte gpsMode[] = readRecord("gpsMode");
        if (gpsMode != null && gpsMode.length == 1)
            return gpsMode[0];
        else
            return -1;
    }

    /**
     * Loads the stored traffic rules when none are in memory yet and returns the value at index
     * which; 0 when no rules data can be loaded.
     */
    public static int getRuleValue(byte which)
    {
        if (trafficRulesData == null)
            loadTrafficRules();
        if (trafficRulesData != null && trafficRulesData.getValueCount() >= which)
            return (int)trafficRulesData.getValue(which);
        else
            return 0;
    }

    /**
     * Deletes every record store of the application, skipping any that fail to delete.
     */
    public static void clearAllRecords()
    {
        String records[] = RecordStore.listRecordStores();
        if (records != null)
            for (int i = 0; i < records.length; i++)
                try
                {
                    RecordStore.deleteRecordStore(records[i]);
                }
                catch (Exception e) { }
        // The places and the sign-in go from memory too; the server's settings stay until restart.
        cache.remove("favorites");
        // The other cache entries are left in place, so values such as pref data, colors and
        // strings are still served from memory.
        cache.remove("recentstops");
        cache.remove("logininfo");
    }

    /**
     * Returns the first live favorite of type 7, or null when there is none.
     */
    public static Element getFirstValidPlace()
    {
        Vector places = null;
        if ((places = getPlaces(true)) != null)
        {
            int count = places.size();
            for (int i = 0; i < count; i++)
            {
                Element current = (Element)places.elementAt(i);
                if (isCurrent(current) && current.state != 2)
                    return current;
            }

        }
        return null;
    }

    /**
     * Sets every live type 7 favorite back to type 0, and to state 3 as well when it was not added
     * through addPlace (notes other than "-1"). Those changes are made in the cached list, which
     * addPlace then reuses and saves together with the new type 7 copy at its head. Returns false
     * only for null.
     */
    public static boolean setCurrentPlace(Element current)
    {
        if (current == null)
            return false;

        Vector places = getPlaces(true);
        for (int i = 0; i < places.size(); i++)
        {
            Element element1 = (Element)places.elementAt(i);
            if (element1.state != 2 && isCurrent(element1))
            {
                element1.type = 0;
                if (!"-1".equals(element1.notes))
                    element1.state = 3;
            }
        }

        Element element = Element.fromNode(current.toNode());
        element.type = 7;
        addPlace(element, true);
        return true;
    }

    public static boolean isCurrent(Element e)
    {
        if (e.type == 7)
            return true;
        return false;
    }

    /**
     * Distinct city strings in first-seen order, compared with equals; empty when no city data
     * exists.
     */
    public static Vector getCityNames()
    {
        Vector vector = loadCities();
        Vector retValue = new Vector();
        if (vector != null && vector.size() > 0)
        {
            for (int i = 0; i < vector.size(); i++)
            {
                Element element = (Element)vector.elementAt(i);
                if (!retValue.contains(element.city))
                    retValue.addElement(element.city);
            }

        }
        return retValue;
    }

    /**
     * Names of the entries whose city matches case-insensitively.
     */
    public static Vector getPlaceCodesByCity(String city)
    {
        Vector vector = loadCities();
        Vector retValue = new Vector();
        if (vector != null && vector.size() > 0)
        {
            for (int i = 0; i < vector.size(); i++)
            {
                Element element = (Element)vector.elementAt(i);
                if (element.city.equalsIgnoreCase(city))
                    retValue.addElement(element.name);
            }

        }
        return retValue;
    }

    /**
     * First entry whose name matches case-insensitively; a null or empty city matches any city.
     * null when nothing matches or no city data exists.
     */
    public static Element findPlace(String placeCode, String city)
    {
        Vector vector = loadCities();
        if (vector != null && vector.size() > 0)
        {
            for (int i = 0; i < vector.size(); i++)
            {
                Element element = (Element)vector.elementAt(i);
                if (element.name.equalsIgnoreCase(placeCode) && (city == null || city.length() <= 0 || element.city.equalsIgnoreCase(city)))
                    return element;
            }

        }
        return null;
    }

    public static void saveAudRecordVersion(String version)
    {
        putString("aud_r_v", version);
    }

    public static void saveAudRecord(TxNode fixed)
    {
        saveArray("aud_r", fixed);
    }

    public static void saveAudRecordNames(TxNode names)
    {
        saveArray("aud_r_n", names);
    }

    public static String getAudRecordVersion()
    {
        String aud_r_v = getString("aud_r_v");
        return aud_r_v;
    }

    /**
     * Reads and decodes on every call; null for a missing or empty record. getAudRecordNames below
     * works the same way.
     */
    public static TxNode getAudRecord()
    {
        byte data[] = readRecord("aud_r");
        if (data != null && data.length > 0)
            return TxNode.decode(data, 0);
        else
            return null;
    }

    public static TxNode getAudRecordNames()
    {
        byte data[] = readRecord("aud_r_n");
        if (data != null && data.length > 0)
            return TxNode.decode(data, 0);
        else
            return null;
    }

    /**
     * Non-empty messages 2, 3 and 4 replace the latest version, update URL and file name; empty or
     * null ones leave the fields as they were. The whole node is stored under "update" so
     * loadUpdateInfo can apply the same rule at startup. Null or message-less nodes are ignored.
     */
    public static void saveUpdateInfo(TxNode txNode)
    {
        if (txNode == null || txNode.getMessageCount() <= 0)
            return;
        String mandatory = txNode.getMessage(0);
        if (mandatory != null)
            mandatory.equals("1");
        String forceUpdate = txNode.getMessage(1);
        if (forceUpdate != null)
            forceUpdate.equals("1");
        String version = txNode.getMessage(2);
        if (version != null && version.length() > 0)
            latestVersion = version;
        String url = txNode.getMessage(3);
        if (url != null && url.length() > 0)
            updateUrl = url;
        String filename = txNode.getMessage(4);
        if (filename != null && filename.length() > 0)
            updateFile = filename;
        saveArray("update", txNode);
    }

    public static void loadUpdateInfo()
    {
        byte data[] = readRecord("update");
        if (data == null)
            return;
        TxNode txNode = TxNode.decode(data, 0);
        if (txNode == null || txNode.getMessageCount() <= 0)
            return;
        String mandatory = txNode.getMessage(0);
        if (mandatory != null)
            mandatory.equals("1");
        String forceUpdate = txNode.getMessage(1);
        if (forceUpdate != null)
            forceUpdate.equals("1");
        String version = txNode.getMessage(2);
        if (version != null && version.length() > 0)
            latestVersion = version;
        String url = txNode.getMessage(3);
        if (url != null && url.length() > 0)
            updateUrl = url;
        String filename = txNode.getMessage(4);
        if (filename != null && filename.length() > 0)
            updateFile = filename;
    }

    public static String getUpdateUrl()
    {
        return updateUrl;
    }

    public static String getUpdateFile()
    {
        return updateFile;
    }

    /**
     * True only when a latest version is known, the URL is non-empty, and the version differs from
     * clientVersion. The check is string inequality, not an ordering: with clientVersion "11",
     * both "12" and "10" count as updates.
     */
    public static boolean isUpdateAvailable()
    {
        if (latestVersion == null || updateUrl == null || updateUrl.length() <= 0 || clientVersion.equals(latestVersion))
            return false;
        else
            return true;
    }

    /**
     * Parses the "cities" record once and keeps the list in cityCache. Each length is a signed
     * byte, so a field longer than 127 bytes reads as negative.
     */
    private static Vector loadCities()
    {
        if (cityCache != null && cityCache.size() > 0)
            return cityCache;
        byte data[] = readRecord("cities");
        if (data == null || data.length <= 0)
        {
            return null;
        } else
        {
            int i = 0;
            Vector vector = new Vector();
            String sCity = "";
            String sCode = "";
            // entry layout: skipped field, city, skipped field, two ints, name; fields are length-prefixed
            do
            {
                // A length byte of 3 moves i past the length byte and the 3 field bytes, 4 in all.
                byte len = data[i++];
                i += len;
                len = data[i++];
                try
                {
                    // If decoding fails, sCity keeps the previous entry's value.
                    sCity = new String(data, i, len, "UTF-8");
                }
                catch (Exception exception) { }
                i += len;
                len = data[i];
                i++;
                i += len;
                int latitude = ByteUtil.readInt(data, i);
                i += 4;
                int longitude = ByteUtil.readInt(data, i);
                i += 4;
                len = data[i];
                i++;
                try
                {
                    sCode = new String(data, i, len, "UTF-8");
                }
                catch (Exception exception1) { }
                i += len;
                Element e = new Element();
                e.name = sCode;
                e.city = sCity;
                e.longitude = longitude;
                e.latitude = latitude;
                vector.addElement(e);
            } while (i < data.length - 1);
            cityCache = vector;
            return cityCache;
        }
    }

    public static boolean saveDefaultCity(Element e)
    {
        if (e == null)
            return false;
        byte data[] = TxNode.encode(e.toNode());
        writeRecord("default_city", data);
        return true;
    }

    /**
     * Uses the stored record when it is longer than one byte, otherwise the first parsed city, and
     * as a last resort a fixed element whose name and city are the same constant. Never returns
     * null.
     */
    public static Element getDefaultCity()
    {
        byte data[] = readRecord("default_city");
        Element e = null;
        if (data == null || data.length <= 1)
        {
            Vector vector = loadCities();
            if (vector != null && vector.size() > 0)
                e = (Element)vector.elementAt(0);
        } else
        {
            e = Element.fromNode(TxNode.decode(data, 0));
        }
        if (e == null)
        {
            e = new Element();
            e.name = "\u5317\u4EAC";
            e.city = "\u5317\u4EAC";
        }
        return e;
    }

    /**
     * Returns "city,name" when name is non-empty and differs from city, otherwise city alone; city
     * "A" with name "B" gives "A,B".
     */
    public static String getDefaultCityName()
    {
        Element pe = getDefaultCity();
        String sCity = pe.city;
        String sName = pe.name;
        String sRet = sCity;
        if (sName != null && sName.length() > 0 && !sName.equals(sCity))
            sRet = sRet + "," + sName;
        return sRet;
    }

    /**
     * Message 0, or "" when there is none, is stored on its own as the version string, so a
     * version check does not need to decode the full resource. Null input is ignored.
     * saveServerParam below works the same way under its own store names.
     */
    public static void saveServerResource(TxNode in)
    {
        if (in == null)
            return;
        String version = "";
        if (in != null && in.getMessageCount() > 0)
            version = in.getMessage(0);
        putString("server_resource_v", version);
        byte data[] = TxNode.encode(in);
        putBytes("server_resource", data);
    }

    public static void saveServerParam(TxNode in)
    {
        if (in == null)
            return;
        String version = "";
        if (in != null && in.getMessageCount() > 0)
            version = in.getMessage(0);
        putString("server_pram_v", version);
        byte data[] = TxNode.encode(in);
        putBytes("server_pram", data);
    }

    public static String getServerParamVersion()
    {
        String version = getString("server_pram_v");
        return version;
    }

    /**
     * The raw bytes are cached, but they are decoded again on every call; null for a missing or
     * empty record.
     */
    private static TxNode getServerResource()
    {
        byte bData[] = readBytesCached("server_resource");
        if (bData != null && bData.length > 0)
            return TxNode.decode(bData, 0);
        else
            return null;
    }

    public static String getServerResourceVersion()
    {
        String version = getString("server_resource_v");
        return version;
    }

    /**
     * Scans every message from index 1 and, at the first one equal to key ignoring case, returns
     * the message after it. With messages [v, "k1", "x", "k2", "y"], key "K2" gives "y". Returns
     * "" when the key is absent or is the last message.
     */
    public static String getServerResourceValue(String key)
    {
        String ret = "";
        TxNode res = getServerResource();
        if (res != null)
        {
            int len = res.getMessageCount();
            for (int i = 1; i < len; i++)
            {
                String s = res.getMessage(i);
                if (s.equalsIgnoreCase(key))
                {
                    if (++i < len)
                        ret = res.getMessage(i);
                    break;
                }
            }

        }
        return ret;
    }

    /**
     * Builds an Image from the binary of the first child whose value 0 is 34; null when there is
     * no such child or it has no binary.
     */
    public static Image getServerImage()
    {
        Image img = null;
        TxNode res = getServerResource();
        if (res != null)
        {
            for (int i = 0; i < res.getChildCount(); i++)
            {
                TxNode t = res.getChild(i);
                if (t.getValueCount() <= 0 || 34L != t.getValue(0))
                    continue;
                byte imgData[] = t.binary;
                if (imgData != null)
                    img = Image.createImage(imgData, 0, imgData.length);
                else
                    img = null;
                break;
            }

        }
        return img;
    }

    /**
     * Starting values: no latest version, empty update URL and file, client version "11", day
     * color mode and no parsed cities.
     */
    static 
    {
        menuNames = null;
        menuIds = null;
        latestVersion = null;
        updateUrl = "";
        updateFile = "";
        clientVersion = "11";
        colorMode = 1;
        cityCache = null;
    }
}
