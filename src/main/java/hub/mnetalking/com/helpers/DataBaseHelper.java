/*
 * Opens a prebuilt SQLite file kept on external storage in a folder named after the app package,
 * and reads points of interest, routes, resources, info pages, metadata and addresses from it.
 * getInstance hands out one shared instance. createDataBase swaps in the temp file by renaming it
 * over the database, after closing and deleting the old one. Each query method opens the database
 * readable, moves the returned cursor to its first row and leaves closing to the caller.
 * getAudioArray reads large blobs in slices, and two methods classify the phone's SIM and network
 * operator codes.
 */
package hub.mnetalking.com.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;
import android.telephony.TelephonyManager;

import hub.mnetalking.com.db.SDCardSQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

public class DataBaseHelper extends SDCardSQLiteOpenHelper {

    public static final String DB = "db.sqlite";
    public static final String DB_TEMP = "db.temp";

    private static DataBaseHelper mInstance = null;

    private SQLiteDatabase myDataBase;
    private Context context;

    /**
     * The instance is created by the first call and reused after that. The context from that first
     * call is the one kept.
     */
    public static DataBaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DataBaseHelper(context);
        }
        return mInstance;
    }

    /**
     * The folder passed to the superclass is the same one that getDatabasePath, deleteDatabase and
     * copyDataBase build by hand, so all of them refer to one file. The schema version is fixed at
     * 1.
     */
    public DataBaseHelper(Context context) {
        super(Environment.getExternalStorageDirectory() +  "/" + context.getPackageName(),
                DB,
                null,
                1);

        this.context = context;
    }

    public String getDatabasePath() {
        // checkDataBase opens this path directly, without going through the helper.
        return Environment.getExternalStorageDirectory() +  "/" + context.getPackageName() + "/" + DB;
    }

    public void deleteDatabase() {
        try {
            // Closing first releases the helper's open connection before the file is removed.
            // Errors are printed and not rethrown, and the result of delete is ignored.
            this.close();
            File db = new File(Environment.getExternalStorageDirectory() +  "/" + context.getPackageName() + "/" + DB);
            if (db.exists()) {
                db.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces DB with the file named DB_TEMP. An existing DB is deleted first so the rename has a
     * free target. getReadableDatabase then reopens the helper on the new file. Any failure is
     * thrown as an IOException.
     */
    public void createDataBase() throws IOException{
        try {
            boolean dbExist = checkDataBase();
            if(dbExist){
                //delete old db
                deleteDatabase();
            }

            try {
                copyDataBase();
                // The helper reopens on the renamed file. A failure to open here also ends in the
                // outer wrap.
                this.getReadableDatabase();
            } catch (IOException e) {
                e.printStackTrace();
                // The outer catch below catches this IOException too, so callers see it wrapped
                // again as "Error creating database", with this one as its cause.
                throw new IOException("Error copying database", e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error creating database", e);
        }
    }

    public boolean checkDataBase(){
        SQLiteDatabase checkDB = null;
        try{
            // Only SQLiteException is caught, and it means false: a missing or unreadable file
            // counts as no database.
            checkDB = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){
        }
        if(checkDB != null){
            // The probe connection is closed at once, because only the fact that it opened
            // matters.
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Moves DB_TEMP onto DB inside the same folder. A failed move throws.
     */
    private void copyDataBase() throws IOException{

        File db = new File(Environment.getExternalStorageDirectory() +  "/" + context.getPackageName() + "/" + DB);
        File dbTemp = new File(Environment.getExternalStorageDirectory() +  "/" + context.getPackageName() + "/" + DB_TEMP);

        // renameTo returns false instead of throwing, so its result is turned into the IOException
        // here. A missing DB_TEMP fails this way as well.
        if (!dbTemp.renameTo(db))
            throw new IOException("Cannot move " + dbTemp + " to " + db);
    }

    @Override
    public synchronized void close() {
        if(myDataBase != null)
            myDataBase.close();
        super.close();

    }

    /**
     * No schema is created or upgraded here. Tables are read as they exist in the file put in
     * place by createDataBase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public Cursor getPlaces() {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // ifnull turns a poi with no type 0 resource into an empty-string image_id rather than
        // null.
        String[] sqlSelect = {"poi._id", "poi.latitude", "poi.longitude", "poi.name", "poi.desc", "poi.altitude", "ifnull(resources._id,'') as image_id "};
        String sqlTables = "poi LEFT JOIN resources ON resources.poi_id = poi._id AND resources.type = 0";
        // Grouping on poi._id collapses the join to one row per poi, even when the poi has several
        // images.
        String groupBy = "poi._id";
        String orderSql = "poi._id ASC, resources._id ASC";
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, null, null, groupBy, null, orderSql);
        // Every query in this class positions the cursor on its first row before returning. The
        // caller owns the cursor and must close it.
        c.moveToFirst();
        return c;
    }

    public Cursor getRoutePlaces(String ids) {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"poi._id", "poi.latitude", "poi.longitude", "poi.name", "poi.desc", "poi.altitude", "ifnull(resources._id,'') as image_id "};
        // Unlike getPlaces, only resources with a nonzero priority count as images here.
        String sqlTables = "poi LEFT JOIN resources ON resources.poi_id = poi._id AND resources.type = 0 AND resources.priority != 0";
        String selectionSql = "";
        String[] selectionArgs;
        String groupBy = "poi._id";
        String[] ids_arr = ids.split(",");
        // One placeholder is built per id. For example, "3,7" gives "poi._id = ? or poi._id = ? "
        // with args {"3","7"}. The pieces are bound as split, without trimming.
        for(int i = 0; i < ids_arr.length; i++){
            if(i > 0){
                selectionSql += " or ";
            }
            selectionSql += "poi._id = ? ";
        }
        selectionArgs = ids_arr;
        qb.setTables(sqlTables);
        // No order is given, so the rows are not sorted to match the order of ids in the string.
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, groupBy, null, null);
        c.moveToFirst();
        return c;
    }


    public Cursor getPlace(String id) {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"poi._id", "poi.latitude", "poi.longitude", "poi.name", "poi.desc", "poi.altitude", "ifnull(resources._id,'') as audio_id "};
        // Type 1 resources are joined here and exposed as audio_id. A poi without one gets an
        // empty string.
        String sqlTables = "poi LEFT JOIN resources ON resources.poi_id = poi._id AND resources.type = 1 ";
        String selectionSql = "poi._id = ?";
        String[] selectionArgs = {id};
        String groupBy = "poi._id";
        String orderSql = "resources._id ASC";
        qb.setTables(sqlTables);
        // Grouping keeps one row for the poi even when it has several audio resources.
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, groupBy, null, orderSql);
        c.moveToFirst();
        return c;
    }

    public Cursor getPlaceCover(String id) {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"_id"};
        String sqlTables = "resources";
        String selectionSql = "poi_id = ? AND type = ?";
        String[] selectionArgs = {id, "0"};
        // The lowest priority comes first, with ties broken by the lowest _id, so the first row is
        // the cover.
        String orderSql = "priority ASC, _id ASC";
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, orderSql);
        c.moveToFirst();
        return c;
    }

    public Cursor searchPlaces(String term) {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"_id", "latitude","longitude","name","desc", "altitude"};
        String sqlTables = "poi";
        String selectionSql = "name LIKE ?";
        // The term is wrapped in % for a substring match. A % or _ inside the term also acts as a
        // LIKE wildcard.
        String[] selectionArgs = {"%" + term + "%"};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }


    public Cursor getUsefulInfo() {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Only the description column is read, for every info row.
        String[] sqlSelect = {"description"};
        String sqlTables = "info";
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }


    public Cursor getImageSingle(String id) {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The whole blob comes back in one row. getAudioArray reads in slices instead.
        String[] sqlSelect = {"data"};
        String sqlTables = "resources";
        String selectionSql = "_id = ?";
        String[] selectionArgs = {id};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getPoiImages(String poi_id) {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"_id"};
        String sqlTables = "resources";
        String selectionSql = "poi_id = ? AND type = ?";
        String[] selectionArgs = {poi_id, "0"};
        // The filter is the same as in getPlaceCover, but ties within a priority come newest _id
        // first.
        String orderSql = "priority ASC, _id DESC";
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, orderSql);
        c.moveToFirst();
        return c;
    }

    public Cursor getRoutes() {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"_id", "name", "desc"};
        String sqlTables = "routes";
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getRouteSingle(String id) {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"_id", "name", "desc", "coordinates", "pois"};
        String sqlTables = "routes";
        String selectionSql = "_id = ? ";
        String[] selectionArgs = {id};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }


    public Cursor getAudioChunk(String id, int offset){
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();

        // offset is 1-based, as substr requires. Each call returns at most 1000000 bytes of the
        // blob.
        String rawQuery = "SELECT substr(data, " + offset + ", 1000000) FROM resources WHERE _id = ?";
        String[] qargs = new String[]{id};
        c = db.rawQuery(rawQuery, qargs);
        c.moveToFirst();
        return c;
    }

    public byte[] getAudioArray(String id){
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        String rawQuery = "SELECT length(data) FROM resources WHERE _id = ?";
        String[] qargs = new String[]{id};
        c = db.rawQuery(rawQuery, qargs);
        c.moveToFirst();

        byte[] audio = new byte[0];
        // Long division already truncates. For example, a 2500000-byte blob gives 2 + 1 = 3
        // chunks, at offsets 1, 1000001 and 2000001. A length that is an exact multiple still adds
        // one more chunk, starting past the end.
        int chunk_num = (int) (Math.floor(c.getLong(0) / 1000000) + 1);
        c.close();

        // Read the blob in chunks of 1000000 bytes (substr offsets are 1-based)
        for(int i = 0; i < chunk_num; i++){
            Cursor chunkCursor = this.getAudioChunk(id, i * 1000000 + 1);
            // Each chunk is appended by copying into a new array, so the whole buffer is copied
            // again for every chunk.
            audio = this.concatenateByteArrays(audio, chunkCursor.getBlob(0));
            chunkCursor.close();
        }
        return audio;
    }

    private byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public Cursor getUsefullInfos(){
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"_id", "title"};
        String sqlTables = "info";
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getSingleInfo(String id){
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"_id", "title", "description"};
        String sqlTables = "info";
        String selectionSql = "_id = ? ";
        String[] selectionArgs = {id};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getTrivia(String id){
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"_id", "text"};
        String sqlTables = "poi_info";
        String selectionSql = "poi_id = ? ";
        String[] selectionArgs = {id};
        qb.setTables(sqlTables);
        // The match is on poi_id, so one poi can yield several text rows.
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getMapProperties() {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"name", "value"};
        String sqlTables = "metadata";
        String selectionSql = "name = ? OR name = ?";
        // Returns up to two rows, one per name, with no order set, so callers match on the name
        // column.
        String[] selectionArgs = {"bounds", "center"};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }

    // Reads the database version from the metadata table
    public Cursor getLatestVersion() {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"name", "value"};
        String sqlTables = "metadata";
        String selectionSql = "name = ? ";
        String[] selectionArgs = {"version"};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }

    public String isPotentialCustomer() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephony.getNetworkOperator();
        String simOperator = telephony.getSimOperator();


        // Returns the SIM code only when both codes are non-null, the network code starts with
        // 297, and neither code equals 29703. Otherwise it returns null.
        if (networkOperator != null && simOperator != null && !simOperator.equals("29703")) {
            if (networkOperator.startsWith("297") && !networkOperator.equals("29703")) {
                return simOperator;
            }
        }
        return null;
    }

    public boolean isOtherCustomer() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telephony.getSimOperator();
        // True for a SIM code with prefix 297 other than 29703. The network operator is not
        // consulted here.
        if (simOperator != null && simOperator.startsWith("297") && !simOperator.equals("29703")) {
            return true;
        }
        return false;

    }

    public Cursor getAbout() {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"name", "value"};
        String sqlTables = "metadata";
        String selectionSql = "name = ? ";
        String[] selectionArgs = {"about"};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getDbLang() {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"name", "value"};
        String sqlTables = "metadata";
        String selectionSql = "name = ? ";
        String[] selectionArgs = {"lang"};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getAddressCategories() {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // DISTINCT is placed in the column list to drop duplicate categories. getCategoryList
        // reads this column as column 0.
        String[] sqlSelect = {"DISTINCT category"};
        String sqlTables = "addresses";
        String orderSql = "category ASC";
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, null, null, null, null, orderSql);
        c.moveToFirst();
        return c;
    }

    public Cursor getAddress(String category) {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"id", "name", "category", "address", "city", "info", "latitude","longitude","rating", "img", "phone", "mobile", "email", "url"};
        String sqlTables = "addresses";
        String selectionSql = "category LIKE ? ";
        // This is a prefix match: "Food" also matches "Food›Cafe", deeper paths, and any category
        // merely starting with those letters.
        String[] selectionArgs = {category + "%"};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }

    public Cursor searchAddress(String term) {
        Cursor c;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"id", "name", "category", "address", "city", "info", "latitude","longitude","rating", "img", "phone", "mobile", "email", "url"};
        String sqlTables = "addresses";
        String selectionSql = "name LIKE ?";
        // Substring match as in searchPlaces. Wildcard characters in the term are not escaped.
        String[] selectionArgs = {"%" + term + "%"};
        qb.setTables(sqlTables);
        c = qb.query(db, sqlSelect, selectionSql, selectionArgs, null, null, null);
        c.moveToFirst();
        return c;
    }

}
