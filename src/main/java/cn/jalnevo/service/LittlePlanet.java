/*
 * Turns stored panoramas into square little-planet thumbnails, one photo per pass, and records
 * each result as that photo's app thumbnail. Each intent reads DBAdapter.selectCircleThumbInApp
 * and passes the first entry's image file to ImageUtility.generateLittlePlanet. That call runs the
 * listener built in registerLittlePlanet on the same worker thread. The listener re-reads the
 * record, writes the bitmap as a JPEG into private app storage, saves the new thumbnail name and
 * starts this service again.
 */
package cn.jalnevo.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.entity.Photo;
import cn.jalnevo.eventlistener.OnGenerateLittlePlanetListener;
import cn.jalnevo.util.ImageUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class LittlePlanet extends IntentService
{
    /**
     * Used for both width and height, so the generated thumbnail is always square.
     */
    private static final int LITTLE_PLANET_THUMB_SIDE_LENGTH = 210;
    private List<PhotoInfo> circleThumbsInApp;

    public LittlePlanet() {
        // IntentService uses this name for its worker thread, where onHandleIntent handles queued
        // intents one at a time.
        super("THETA360 LittlePlanet IntentService");
        Log.i("LittlePlanet", "LittlePlanet Service Start");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("LittlePlanet","WorkQueue Set");
        final DBAdapter db = new DBAdapter(this);

        circleThumbsInApp = db.selectCircleThumbInApp();
        
        // An empty list ends the chain: nothing is generated, the listener never runs, and so no
        // further pass is started.
        if(!circleThumbsInApp.isEmpty()) {
            registerLittlePlanet(circleThumbsInApp.get(0));
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("LittlePlanet","LittlePlanet Service End : onDestroy");
    }
        
    private void registerLittlePlanet(PhotoInfo _info){
        final OnGenerateLittlePlanetListener littlePlanetListener = new OnGenerateLittlePlanetListener(){
            @Override
            public void onCreate(String filePath, Bitmap littlePlanetBmp) {
                        
                // Keeps only the text after the last slash, turning the absolute path from
                // getFileStreamPath back into the bare file name used for the database lookup.
                String photoFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                if(null == littlePlanetBmp) {
                    Log.d("LittlePlanet", photoFileName+ "'s little-planet bmp is null.");
                } else {
                    FileOutputStream fos = null;
                    boolean queueNextPass = true;
                    try {
                        final DBAdapter db = new DBAdapter(getApplicationContext());
                        // Reads the record afresh instead of reusing the outer _info, since the
                        // photo may have been deleted or already converted while the bitmap was
                        // built.
                        final PhotoInfo _info = db.select(photoFileName, null, null);
                        if(null== _info) {
                            Log.d("LittlePlanet","It was deleted already.");
                        } else {
                            final Photo photo = new Photo(_info);
                            String target = _info.getAppThumbFileName();
                            String cameraTarget = _info.getCameraThumbFileName();
                            if(target != null && target.startsWith(Photo.APP_THUMB_PREFIX)) {
                                Log.d("LittlePlanet","It is a little-planet already.");
                            } else {
                                // Picks the base name in this order: the existing app thumb name,
                                // then the camera thumb name, then the photo file name itself.
                                if((target == null) && (cameraTarget == null)) {
                                    target = photoFileName;
                                } else if (target == null) {
                                    target = cameraTarget;
                                }
                                // Every occurrence of the camera-thumb prefix is dropped and the
                                // app-thumb prefix added in front, e.g. CAMERA_THUMB_PREFIX +
                                // "R001.JPG" becomes APP_THUMB_PREFIX + "R001.JPG", which the
                                // startsWith check above recognises later.
                                target = Photo.APP_THUMB_PREFIX + target.replace(Photo.CAMERA_THUMB_PREFIX, "");
                                // MODE_PRIVATE writes into the app's own files directory, the same
                                // place getFileStreamPath resolves names against, replacing any
                                // file of that name.
                                fos = openFileOutput(target, MODE_PRIVATE);
                                // bmp を JPEG にして圧縮し、fos^ に出力する.
                                boolean flag = littlePlanetBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                if(!flag) {
                                    Log.d("LittlePlanet","Can not save bmp.");
                                    queueNextPass = false;
                                    fos.flush();
                                    fos.close();
                                } else {
                                    // The record is saved only after the JPEG was written, so a
                                    // failed write leaves the old thumbnail name in the database.
                                    photo.setImageFileName(_info.getImageFileName());
                                    photo.setAppThumbFileName(target);
                                    db.save(new PhotoInfo(photo));
                                    Log.d("LittlePlanet","It had LittlePlaneted.");
                                }
                            }
                        }
                    } catch(FileNotFoundException e) {
                        Log.d("LittlePlanet", "generateLittlePlanet::onCreate::FileNotFoundException...");
                        queueNextPass = false;
                    } catch(IOException e) {
                        Log.d("LittlePlanet", "generateLittlePlanet::onCreate::IOException...");
                        queueNextPass = false;
                    } finally {
                        try {
                            if(fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        } catch (IOException e2) {
                            Log.d("LittlePlanet", "Stream flush or close is failed.");
                        }
                        // Queues a new pass unless the thumb could not be written, since that pass
                        // would pick the same photo again. Each pass reloads the list and handles
                        // only its first entry, so photos are worked through one per pass. A null
                        // bitmap skips this block, so the chain stops there too.
                        if (queueNextPass) {
                            startService(new Intent(getBaseContext(),LittlePlanet.class));
                        }
                    }
                }
            }
        };

        final File tmpFile = getFileStreamPath(_info.getImageFileName());

        try {
            // Runs synchronously, so the listener has finished before this returns; if it throws,
            // the listener never runs and no next pass is queued.
            ImageUtility.generateLittlePlanet(tmpFile, LITTLE_PLANET_THUMB_SIDE_LENGTH, LITTLE_PLANET_THUMB_SIDE_LENGTH, littlePlanetListener);                
        } catch (IOException e) {
            Log.e("SettingTopActivity", "failed to generate littleplanet");
        }
    }
}
