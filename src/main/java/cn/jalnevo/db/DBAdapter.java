package cn.jalnevo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.jalnevo.db.entity.PhotoInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for accessing to SQLite database.
 * <p>
 * This class provides a way to work with SQLite database using transaction control.
 * The following transaction related operations are used.
 * <ul>
 * <li>{@link SQLiteDatabase#beginTransaction()}</li>
 * <li>{@link SQLiteDatabase#setTransactionSuccessful()}</li>
 * <li>{@link SQLiteDatabase#endTransaction()}</li>
 * </ul>
 * <p>
 * All of the above operations are executed by each of the following methods.
 * <ul>
 * <li>{@link #save(PhotoInfo)}</li>
 * <li>{@link #delete(String, String, String)}</li>
 * </ul>
 */
public class DBAdapter {

    /**
     * Each step in DatabaseHelper.onUpgrade is keyed to a version. Raising this number needs a
     * matching step there.
     */
    private static final int DB_VERSION = 3;

    /*
     * Capture date of the sample image that was stored without a time part.
     */
    private static final String INCORRECT_SAMPLE_IMAGE_CAPTURE_DATE = "20130801";

    /**
     * Table name for photo information.
     */
    public static final String TABLE_NAME_PHOTO = "photo";

    /**
     * Table name for photo information backup.
     */
    public static final String TABLE_NAME_PHOTO_BACKUP = "photo_backup";

    /**
     * Column name for photo ID.
     */
    public static final String COL_PHOTO_ID = "photo_id";

    /**
     * Column name for the original photo.
     */
    public static final String COL_IMAGE_FILENAME = "image_filename";

    /**
     * Column name for the thumbnail used in the application.
     */
    public static final String COL_APP_THUMB_FILENAME = "app_thumb_filename";

    /**
     * Column name for the thumbnail picked up from the camera.
     */
    public static final String COL_CAMERA_THUMB_FILENAME = "camera_thumb_filename";

    /*
     * Column name for Storage ID.
     */
    public static final String COL_STORAGE_ID = "storage_id";

    /*
     * Column name for Object format.
     */
    public static final String COL_OBJECT_FORMAT = "object_format";

    /*
     * Column name for Protection status.
     */
    public static final String COL_PROTECTION_STATUS = "protection_status";

    /*
     * Column name for Object compressed size.
     */
    public static final String COL_OBJECT_COMPRESSED_SIZE = "object_compressed_size";

    /*
     * Column name for Thumbnail format.
     */
    public static final String COL_THUMB_FORMAT = "thumb_format";

    /*
     * Column name for Thumbnail compressed size.
     */
    public static final String COL_THUMB_COMPRESSED_SIZE = "thumb_compressed_size";

    /*
     * Column name for Thumbnail pixel width.
     */
    public static final String COL_THUMB_PIX_WIDTH = "thumb_pix_width";

    /*
     * Column name for Thumbnail pixel height.
     */
    public static final String COL_THUMB_PIX_HEIGHT = "thumb_pix_height";

    /*
     * Column name for Image pixel width.
     */
    public static final String COL_IMAGE_PIX_WIDTH = "image_pix_width";

    /*
     * Column name for Image pixel height.
     */
    public static final String COL_IMAGE_PIX_HEIGHT = "image_pix_height";

    /*
     * Column name for Image bit depth.
     */
    public static final String COL_IMAGE_BIT_DEPTH = "image_bit_depth";

    /*
     * Column name for Parent object.
     */
    public static final String COL_PARENT_OBJECT = "parent_object";

    /*
     * Column name for association_type.
     */
    public static final String COL_ASSOCIATION_TYPE = "association_type";

    /*
     * Column name for Association description information.
     */
    public static final String COL_ASSOCIATION_DESC = "association_desc";

    /*
     * Column name for the sequence number of a photo.
     */
    public static final String COL_SEQUENCE_NUMBER = "sequence_number";

    /*
     * Column name for photo file name.
     */
    public static final String COL_FILENAME = "filename";

    /*
     * Column name for photo Date information.
     */
    public static final String COL_CAPTURE_DATE = "capture_date";

    /*
     * Column name for Date modification information.
     */
    public static final String COL_MODIFICATION_DATE = "modification_date";

    /*
     * Column name for Keyword information.
     */
    public static final String COL_KEYWORDS = "keywords";

    /*
     * Column name for UUID.
     */
    public static final String COL_UUID = "uuid";

    /*
     * The default timestamp (January 1, 1970) of DCIM contents.
     */
    public static final String DCIM_TIMESTAMP_DEFAULT = "19700101000000";

    /**
     * cursorToEntity looks up each of these columns by name, so every query feeding it must use
     * this array. uuid is not listed because the current table has no such column.
     */
    private static String[] allColumns = { COL_PHOTO_ID, COL_IMAGE_FILENAME,
            COL_APP_THUMB_FILENAME, COL_CAMERA_THUMB_FILENAME, COL_STORAGE_ID,
            COL_OBJECT_FORMAT, COL_PROTECTION_STATUS,
            COL_OBJECT_COMPRESSED_SIZE, COL_THUMB_FORMAT,
            COL_THUMB_COMPRESSED_SIZE, COL_THUMB_PIX_WIDTH,
            COL_THUMB_PIX_HEIGHT, COL_IMAGE_PIX_WIDTH, COL_IMAGE_PIX_HEIGHT,
            COL_IMAGE_BIT_DEPTH, COL_PARENT_OBJECT, COL_ASSOCIATION_TYPE,
            COL_ASSOCIATION_DESC, COL_SEQUENCE_NUMBER, COL_FILENAME,
            COL_CAPTURE_DATE, COL_MODIFICATION_DATE, COL_KEYWORDS };

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private Context context;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * capture_date is compared as text in selectOldPhoto and selectNewPhoto. A bare "20130801"
         * sorts before any "20130801T..." value, so it is padded to midnight to match the other
         * rows.
         */
        private static final String FIX_SAMPLE_PHOTO_CAPTURE_DATE = "UPDATE photo set capture_date = '20130801T000000' where capture_date = '20130801'";
        /**
         * SQLite lets a UNIQUE column hold any number of NULLs, so several rows may lack a
         * thumbnail name. A non-NULL duplicate makes an insert fail. AUTOINCREMENT keeps photo_id
         * from being reused after a delete.
         */
        private static final String CREATE_NEW_TABLE = "CREATE TABLE photo (photo_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, image_filename TEXT UNIQUE, app_thumb_filename TEXT UNIQUE, camera_thumb_filename TEXT UNIQUE, storage_id INTEGER, object_format INTEGER, protection_status INTEGER, object_compressed_size INTEGER, thumb_format INTEGER, thumb_compressed_size INTEGER, thumb_pix_width INTEGER, thumb_pix_height INTEGER, image_pix_width INTEGER, image_pix_height INTEGER, image_bit_depth INTEGER, parent_object INTEGER, association_type INTEGER, association_desc INTEGER, sequence_number INTEGER, filename TEXT, capture_date TEXT, modification_date TEXT, keywords TEXT)";
        private static final String BACKUP_OLD_TABLE = "CREATE TABLE photo_backup AS SELECT * FROM photo";
        private static final String DROP_OLD_TABLE = "DROP TABLE photo";
        /**
         * Only uuid and capture_date are carried over from the version 1 table, with uuid becoming
         * image_filename. Every other column of the migrated rows starts as NULL.
         */
        private static final String COPY_DATA = "INSERT INTO photo (image_filename, capture_date) SELECT uuid, capture_date FROM photo_backup";
        private static final String DELETE_BACKUP = "DROP TABLE photo_backup";

        public DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_NEW_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // This step is needed for any database older than version 2.
            if (oldVersion <= 1 && 2 <= newVersion) {
                db.beginTransaction();
                // The order matters: the backup must exist before the drop, and the copy needs the
                // recreated table. The backup is removed only after the copy.
                db.execSQL(BACKUP_OLD_TABLE);
                db.execSQL(DROP_OLD_TABLE);
                db.execSQL(CREATE_NEW_TABLE);
                db.execSQL(COPY_DATA);
                db.execSQL(DELETE_BACKUP);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // This is a separate check rather than an else, so an upgrade from 1 to 3 runs both
            // steps in order. That way rows migrated in the first step also get their dates fixed.
            if (oldVersion <= 2 && 3 <= newVersion) {
            	
            	db.beginTransaction();
            	db.execSQL(FIX_SAMPLE_PHOTO_CAPTURE_DATE);
            	db.setTransactionSuccessful();
            	db.endTransaction();
            }
        }
    }

    /**
     * Create a <code>{@link DBAdapter}</code> instance.
     * @param context the context that is used to open the database
     */
    public DBAdapter(Context context) {
        this.context = context;
        // The table name doubles as the database file name.
        dbHelper = new DatabaseHelper(this.context, TABLE_NAME_PHOTO, DB_VERSION);
    }

    /**
     * Get the instance of {@link SQLiteDatabase} object in writable
     * mode and begin transaction.
     */
    private void openDb() {
        // Every openDb() must be paired with closeDb(). Changes are kept only if
        // setTransactionSuccessful() is called in between; read-only callers just end the empty
        // transaction.
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * End transaction and close the opened {@link SQLiteDatabase} object.
     */
    private void closeDb() {
        db.endTransaction();
        // This closes the helper's connection, so db must not be used again until the next
        // openDb().
        dbHelper.close();
    }

    /**
     * Save photo into database.
     * @param photo a <code>{@link PhotoInfo}</code> object to save.
     * @throws IOException If the operation is failed.
     */
    public void save(PhotoInfo photo) throws IOException {

        ContentValues contentValues = new ContentValues();

        String imageFilename = photo.getImageFileName();
        String appThumbFilename = photo.getAppThumbFileName();
        String cameraThumbFilename = photo.getCameraThumbFileName();
        contentValues.put(COL_IMAGE_FILENAME, imageFilename);
        contentValues.put(COL_APP_THUMB_FILENAME, appThumbFilename);
        contentValues.put(COL_CAMERA_THUMB_FILENAME, cameraThumbFilename);
        contentValues.put(COL_STORAGE_ID, photo.getStorageId());
        contentValues.put(COL_OBJECT_FORMAT, photo.getObjectFormat());
        contentValues.put(COL_PROTECTION_STATUS, photo.getProtectionStatus());
        contentValues.put(COL_OBJECT_COMPRESSED_SIZE, photo.getObjectCompressedSize());
        contentValues.put(COL_THUMB_FORMAT, photo.getThumbFormat());
        contentValues.put(COL_THUMB_COMPRESSED_SIZE, photo.getThumbCompressedSize());
        contentValues.put(COL_THUMB_PIX_WIDTH, photo.getThumbPixWidth());
        contentValues.put(COL_THUMB_PIX_HEIGHT, photo.getThumbPixHeight());
        contentValues.put(COL_IMAGE_PIX_WIDTH, photo.getImagePixWidth());
        contentValues.put(COL_IMAGE_PIX_HEIGHT, photo.getImagePixHeight());
        contentValues.put(COL_IMAGE_BIT_DEPTH, photo.getImageBitDepth());
        contentValues.put(COL_PARENT_OBJECT, photo.getParentObject());
        contentValues.put(COL_ASSOCIATION_TYPE, photo.getAssociationType());
        contentValues.put(COL_ASSOCIATION_DESC, photo.getAssociationDesc());
        contentValues.put(COL_SEQUENCE_NUMBER, photo.getSequenceNumber());
        contentValues.put(COL_FILENAME, photo.getFilename());
        contentValues.put(COL_MODIFICATION_DATE, photo.getModificationDate());
        contentValues.put(COL_CAPTURE_DATE, photo.getCaptureDate());
        contentValues.put(COL_KEYWORDS, photo.getKeywords());
        // select() opens and closes the database on its own, so it has to run before openDb().
        // Calling it after openDb() would end this transaction and close the helper halfway
        // through.
        PhotoInfo photoInDb = select(imageFilename, appThumbFilename, cameraThumbFilename);
        this.openDb();
        if (photoInDb == null) {
            Log.d("select", "inserting:" + imageFilename + ", " + appThumbFilename + ", "
                    + cameraThumbFilename);
            // Insert the new data into this database.
            long ret = db.insert(TABLE_NAME_PHOTO, null, contentValues);
            // insert() returns -1 on failure, for example a clash on one of the UNIQUE filename
            // columns. Ending the transaction without marking it successful discards the write.
            if (ret < 0) {
                this.closeDb();
                throw new IOException("DB insert is failed@" + imageFilename + ", " + appThumbFilename + ", " + cameraThumbFilename);
            }
            Log.d("THETA LOG", "DB insert OK@" + imageFilename + ", " + appThumbFilename + ", " + cameraThumbFilename);
        } else {
            Log.d("select", "updating:" + imageFilename + ", " + appThumbFilename + ", "
                    + cameraThumbFilename);
            // Update the old data in this database by the new one.
            contentValues.put(COL_PHOTO_ID, photoInDb.getPhotoId());
            int photoId = photoInDb.getPhotoId();
            String[] where = new String[] { String.valueOf(photoInDb.getPhotoId()) };

            long ret = db.update(TABLE_NAME_PHOTO, contentValues, COL_PHOTO_ID + " = ?", where);

            if (ret < 0) {
                this.closeDb();
                throw new IOException("DB update is failed@" + photoId);
            }
            Log.d("THETA LOG", "DB update OK@" + photoId);
        }
        // The insert and update branches both reach here only on success. Those are the only paths
        // that commit.
        db.setTransactionSuccessful();
        this.closeDb();
    }

    /**
     * Select photo from database.
     * @param imageFilename Image Filename
     * @param appThumbFilename Local filename of the thumb image in Application.
     * @param cameraThumbFilename Local filename of the thumb image on THETA.
     * @return a <code>{@link PhotoInfo}</code> object or null.
     */
    public PhotoInfo select(String imageFilename, String appThumbFilename,
            String cameraThumbFilename) {
        Cursor cursor;
        PhotoInfo photo;

        Log.d("select", "selecting:" + imageFilename + ", " + appThumbFilename + ", "
                + cameraThumbFilename);
        this.openDb();

        /*
         * select where camera_thumb_filename = ?;
         */
        if (cameraThumbFilename != null) {
            String[] where = new String[] { cameraThumbFilename };
            cursor = db.query(TABLE_NAME_PHOTO, allColumns, COL_CAMERA_THUMB_FILENAME + " = ?",
                    where, null, null, null);
            photo = cursor.moveToFirst() ? cursorToEntity(cursor) : null;
            cursor.close();
            if (photo != null) {
                this.closeDb();
                return photo;
            }
        }

        /*
         * select where app_thumb_filename = ?;
         */
        if (appThumbFilename != null) {
            String[] where = new String[] { appThumbFilename };
            cursor = db.query(TABLE_NAME_PHOTO, allColumns, COL_APP_THUMB_FILENAME + " = ?", where,
                    null, null, null);
            photo = cursor.moveToFirst() ? cursorToEntity(cursor) : null;
            cursor.close();
            if (photo != null) {
                this.closeDb();
                return photo;
            }
        }

        /*
         * select where image_filename = ?;
         */
        if (imageFilename != null) {
            String[] where = new String[] { imageFilename };
            cursor = db.query(TABLE_NAME_PHOTO, allColumns, COL_IMAGE_FILENAME + " = ?", where,
                    null, null, null);
            photo = cursor.moveToFirst() ? cursorToEntity(cursor) : null;
            cursor.close();
            if (photo != null) {
                this.closeDb();
                return photo;
            }
        }

        // Reached when no given name matched.
        this.closeDb();
        return null;
    }

    /**
     * Returns only rows that have an image filename, in no set order.
     */
    public List<PhotoInfo> selectPhotosInApp() {
        openDb();
        List<PhotoInfo> allPhotos = new ArrayList<PhotoInfo>();
        Cursor cursor = db.query(TABLE_NAME_PHOTO, allColumns, WHERE_IN_APP, null, null, null, null);
        for (boolean hasRecord = cursor.moveToFirst(); hasRecord; hasRecord = cursor.moveToNext()) {
            PhotoInfo photo = this.cursorToEntity(cursor);
            allPhotos.add(photo);
        }
        cursor.close();
        this.closeDb();
        return allPhotos;
    }
    
    public List<PhotoInfo> selectCircleThumbInApp() {
        openDb();
        List<PhotoInfo> allPhotos = new ArrayList<PhotoInfo>();
        String[] args = new String[]{"little_planet_thumbs_%"};
        // In LIKE, each underscore matches any single character, and SQLite's LIKE ignores ASCII
        // case. Rows with an image but no app thumbnail are included. Newest capture_date comes
        // first, compared as text.
        Cursor cursor = db.query(TABLE_NAME_PHOTO, allColumns, "(" + COL_APP_THUMB_FILENAME + " is null " + "and " + COL_IMAGE_FILENAME + " is not null) or (" + COL_APP_THUMB_FILENAME + " is not null " + "and " + COL_APP_THUMB_FILENAME + " not like " + "?)", args, null, null, COL_CAPTURE_DATE + " desc");
        for (boolean hasRecord = cursor.moveToFirst(); hasRecord; hasRecord = cursor.moveToNext()) {
            PhotoInfo photo = this.cursorToEntity(cursor);
            allPhotos.add(photo);
        }
        cursor.close();
        this.closeDb();
        return allPhotos;
    }

    /**
     * Delete photo from database.
     * @param imageFilename Image Filename
     * @param appThumbFilename Local filename of the thumb image in Application.
     * @param cameraThumbFilename Local filename of the thumb image on THETA.
     * @throws IOException If the operation is failed.
     */
    public void delete(String imageFilename, String appThumbFilename, String cameraThumbFilename)
            throws IOException {
        // Any one of the three names is enough to find the row. Finding nothing is reported as an
        // IOException.
        PhotoInfo photoInDb = select(imageFilename, appThumbFilename, cameraThumbFilename);
        if (photoInDb == null) {
            throw new IOException("DB delete is failed@" + imageFilename + ", " + appThumbFilename + ", " + cameraThumbFilename);
        }

        int photoId = photoInDb.getPhotoId();

        this.openDb();

        // photo_id has INTEGER affinity, so the quoted value is compared as a number.
        long ret = db.delete(TABLE_NAME_PHOTO, COL_PHOTO_ID + " = '" + photoId + "'", null);
        // Deleting zero rows counts as a failure, the same as finding no row.
        if (ret <= 0) {
            this.closeDb();
            throw new IOException("DB delete is failed@" + photoId);
        }
        db.setTransactionSuccessful();
        this.closeDb();
    }

    /**
     * True when any of the three names matches a row, using the same lookup order as select().
     */
    public boolean check(String imageFilename, String appThumbFilename, String cameraThumbFilename) {
        return select(imageFilename, appThumbFilename, cameraThumbFilename) != null;
    }

    private PhotoInfo cursorToEntity(Cursor cursor) {
        int photoId = cursor.getInt(cursor.getColumnIndex(COL_PHOTO_ID));
        String imageFilename = cursor.getString(cursor.getColumnIndex(COL_IMAGE_FILENAME));
        String appThumbFilename = cursor.getString(cursor.getColumnIndex(COL_APP_THUMB_FILENAME));
        String cameraThumbFilename = cursor.getString(cursor
                .getColumnIndex(COL_CAMERA_THUMB_FILENAME));
        int storageId = cursor.getInt(cursor.getColumnIndex(COL_STORAGE_ID));
        int objectFormat = cursor.getInt(cursor.getColumnIndex(COL_OBJECT_FORMAT));
        int protectionStatus = cursor.getInt(cursor.getColumnIndex(COL_PROTECTION_STATUS));
        int objectCompressedSize = cursor.getInt(cursor.getColumnIndex(COL_OBJECT_COMPRESSED_SIZE));
        int thumbFormat = cursor.getInt(cursor.getColumnIndex(COL_THUMB_FORMAT));
        int thumbCompressedSize = cursor.getInt(cursor.getColumnIndex(COL_THUMB_COMPRESSED_SIZE));
        int thumbPixWidth = cursor.getInt(cursor.getColumnIndex(COL_THUMB_PIX_WIDTH));
        int thumbPixHeight = cursor.getInt(cursor.getColumnIndex(COL_THUMB_PIX_HEIGHT));
        int imagePixWidth = cursor.getInt(cursor.getColumnIndex(COL_IMAGE_PIX_WIDTH));
        int imagePixHeight = cursor.getInt(cursor.getColumnIndex(COL_IMAGE_PIX_HEIGHT));
        int imageBitDepth = cursor.getInt(cursor.getColumnIndex(COL_IMAGE_BIT_DEPTH));
        int parentObject = cursor.getInt(cursor.getColumnIndex(COL_PARENT_OBJECT));
        int associationType = cursor.getInt(cursor.getColumnIndex(COL_ASSOCIATION_TYPE));
        int associationDesc = cursor.getInt(cursor.getColumnIndex(COL_ASSOCIATION_DESC));
        int sequenceNumber = cursor.getInt(cursor.getColumnIndex(COL_SEQUENCE_NUMBER));
        String filename = cursor.getString(cursor.getColumnIndex(COL_FILENAME));
        String captureDate = cursor.getString(cursor.getColumnIndex(COL_CAPTURE_DATE));
        String modificationDate = cursor.getString(cursor.getColumnIndex(COL_MODIFICATION_DATE));
        String keywords = cursor.getString(cursor.getColumnIndex(COL_KEYWORDS));

        PhotoInfo photo = new PhotoInfo(photoId, imageFilename, appThumbFilename,
                cameraThumbFilename, storageId, objectFormat, protectionStatus,
                objectCompressedSize, thumbFormat, thumbCompressedSize, thumbPixWidth,
                thumbPixHeight, imagePixWidth, imagePixHeight, imageBitDepth, parentObject,
                associationType, associationDesc, sequenceNumber, filename, captureDate,
                modificationDate, keywords);

        return photo;
    }

    /**
     * A row counts as being in the app only when it has an image filename.
     */
    private static final String WHERE_IN_APP = COL_IMAGE_FILENAME + " is not null";

    /**
     * Get an old photo from the current photo.
     * 
     * @param imageFilename image filename of the current photo
     * @return a <code>{@link PhotoInfo}</code> object or null.
     */
    public PhotoInfo selectOldPhoto(String imageFilename) {
        PhotoInfo nowPhoto = select(imageFilename, null, null);
        // Opened only after select() has closed its own connection. Both branches below must close
        // it.
        this.openDb();
        Cursor cursor;
        PhotoInfo photo = null;
        // If the current row's capture_date is NULL, no row can compare with it, so none is
        // looked up.
        if (nowPhoto != null && nowPhoto.getCaptureDate() != null) {
            String nowCaptureDate = nowPhoto.getCaptureDate();
            String[] where = new String[] { nowCaptureDate, nowCaptureDate,
                    String.valueOf(nowPhoto.getPhotoId()) };
            // AND binds tighter than OR, so this reads as "capture_date < ? OR (capture_date = ?
            // AND id < ?)". Rows with the same capture date are ordered by photo_id. abs() on both
            // sides compares the ids as numbers instead of as the bound text. Example: the current
            // row has date 20130801T000000 and id 7. A row with the same date and id 5 matches,
            // but one with id 9 does not.
            String whereSql = WHERE_IN_APP + " and ("
                    + COL_CAPTURE_DATE + " < ? or "
                    + COL_CAPTURE_DATE + " = ? and "
                    + "abs( " + COL_PHOTO_ID + " ) < abs ( ? ) )";
            // Only the nearest older row is wanted.
            String limit = "1";
            cursor = db.query(TABLE_NAME_PHOTO, allColumns, whereSql, where, null, null,
                    COL_CAPTURE_DATE + " desc, " + COL_PHOTO_ID + " desc", limit);
            photo = cursor.moveToFirst() ? this.cursorToEntity(cursor) : null;
            cursor.close();
            this.closeDb();
        } else {
            // openDb() has already run, so it must be closed even when no current photo or date
            // exists.
            this.closeDb();
        }
        return photo;
    }

    /**
     * Get an new photo from the current photo.
     * 
     * @param imageFilename image filename of the current photo
     * @return a <code>{@link PhotoInfo}</code> object or null.
     */
    public PhotoInfo selectNewPhoto(String imageFilename) {
        PhotoInfo nowPhoto = select(imageFilename, null, null);
        // Opened only after select() has finished, as in selectOldPhoto.
        this.openDb();
        Cursor cursor;
        PhotoInfo photo = null;
        if (nowPhoto != null && nowPhoto.getCaptureDate() != null) {
            String nowCaptureDate = nowPhoto.getCaptureDate();
            String[] where = new String[] {
                    nowCaptureDate, nowCaptureDate, String.valueOf(nowPhoto.getPhotoId()) };
            // Mirror of the test in selectOldPhoto: a later capture date, or the same date with a
            // larger id. Because AND binds tighter than OR, the id check applies only to rows with
            // an equal date.
            String whereSql = WHERE_IN_APP + " and ("
                    + COL_CAPTURE_DATE + " > ? or "
                    + COL_CAPTURE_DATE + " = ? and "
                    + "abs( " + COL_PHOTO_ID + " ) > abs ( ? ) )";
            String limit = "1";
            // The nearest newer row comes first in ascending order.
            cursor = db.query(TABLE_NAME_PHOTO, allColumns, whereSql, where, null, null,
                    COL_CAPTURE_DATE + " asc, " + COL_PHOTO_ID + " asc", limit);
            photo = cursor.moveToFirst() ? this.cursorToEntity(cursor) : null;
            cursor.close();
            this.closeDb();
        } else {
            this.closeDb();
        }
        return photo;
    }
}
