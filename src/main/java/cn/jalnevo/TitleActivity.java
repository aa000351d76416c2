/*
 * Shows a splash layout and, on the first launch, copies every file in the samples asset folder
 * into app-private storage and records each one as a photo in the database. onCreate starts two
 * background tasks. The first copies the samples while the boot flag in shared preferences still
 * holds its default, then marks the flag initialized and starts the LittlePlanet service. The
 * second waits about two seconds, opens the album screen and finishes this activity. A launch that
 * only brings an existing task to the front finishes at once and starts neither task.
 */
package cn.jalnevo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.entity.Photo;
import cn.jalnevo.service.LittlePlanet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The type Title activity displays title
 */
public class TitleActivity extends ThetaBaseActivity {

    /** Default value of the boot flag */
    private static final String PREF_DEFAULT = "first";

    /** Preference key of the boot flag */
    private static final String PREF_BOOT_FLAG = "boot";

    /** Boot flag value after the samples are created */
    private static final String PREF_INITIALIZED = "initialized";

    /** Sample image folder of assets */
    private static final String SAMPLE_IMAGE_FOLDER = "samples";

    /** Buffer size for store image  */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The BROUGHT_TO_FRONT flag means the task already existed and was reordered, so finishing
        // here keeps the splash and the sample setup from running again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            setContentView(R.layout.activity_title);

            // create sample spheres
            new CreateSampleTask().execute();

            // move to each screen after splash for 2 seconds
            new ShowSplashTask().execute();
        }
    }

    /**
     * Internal class of TitleActivity. Copies the sample images from the
     * assets and registers them on first boot.
     */
    private class CreateSampleTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
            // Only a missing boot flag, read as the default, starts the copy; any other stored
            // value goes straight to the return.
            if (pref.getString(PREF_BOOT_FLAG, PREF_DEFAULT).equals(PREF_DEFAULT)) {
                Log.i("TitleActivity", "first boot");
                try {
                    DBAdapter dbAdapter = new DBAdapter(TitleActivity.this);
                    String[] fileList = getResources().getAssets().list(SAMPLE_IMAGE_FOLDER);
                    if (null != fileList && fileList.length > 0) {
                        AssetManager assetManager = getResources().getAssets();
                        // Each asset is copied under its own file name into private storage and
                        // then saved to the database with the fixed sample capture date, so a
                        // record exists only after its copy has finished.
                        for (String fileName : fileList) {
                            InputStream input = null;
                            FileOutputStream output = null;
                            try {
                                input = assetManager.open(SAMPLE_IMAGE_FOLDER + "/" + fileName);
                                output = openFileOutput(fileName, MODE_PRIVATE);

                                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                                int readData = 0;
                                // Copies in 1024-byte chunks until read returns -1, writing only
                                // the bytes actually read.
                                while (-1 != (readData = input.read(buffer))) {
                                    output.write(buffer, 0, readData);
                                }

                                Photo photo = new Photo();
                                photo.setImageFileName(fileName);
                                photo.setCaptureDate(Photo.SAMPLE_IMAGE_CAPTURE_DATE);
                                PhotoInfo photoInfoEntity = new PhotoInfo(photo);
                                dbAdapter.save(photoInfoEntity);
                            } catch (IOException e) {
                                // skip this sample
                            } finally {
                                // The streams are closed for every file, whether or not its copy
                                // failed.
                                try {
                                    if (null != input) {
                                        input.close();
                                    }
                                    if (null != output) {
                                        output.close();
                                    }
                                } catch (IOException e) {
                                    input = null;
                                    output = null;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                }
                // The flag is set even when listing the assets failed, so the copy is tried on the
                // first boot only.
                SharedPreferences.Editor edit = pref.edit();
                edit.putString(PREF_BOOT_FLAG, PREF_INITIALIZED).commit();
            }
            return null;
        }

        /**
         * Runs on the main thread after the background work and starts the service on every
         * launch, not only the first.
         */
        @Override
        protected void onPostExecute(Void param) {
            // start LittlePlanet service
            startService(new Intent(getBaseContext(), LittlePlanet.class));
        }

    }

    /**
     * Internal class of TitleActivity. Shows splash screen for around 2
     * seconds. Start to show album view after.
     */
    private class ShowSplashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {

            try {
                // An interrupted sleep is only logged, and the album is still opened.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                Log.e("ShowSplashTask", "Thread.sleep error", e);
            }

            // move view to Album
            AlbumActivity.startView(TitleActivity.this);

            // finish TitleActivity
            finish();

            return null;
        }

    }

}
