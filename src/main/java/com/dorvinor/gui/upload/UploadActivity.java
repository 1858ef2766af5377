/*
 * Lets a logged-in user pick a stereo photo (a file ending in .mpo or .jps), set its title, tags,
 * description, album and visibility, and hand all of it to UploadFileService before closing. The
 * file comes from a shared ACTION_SEND intent, from a system file chooser, or from saved state
 * after recreation. Each route turns the Uri into a filesystem path with getPath, classifies the
 * name with getPhotoType and, for a valid type, decodes a thumbnail on a background
 * LoadBitmapTask. Album choice and login go through startActivityForResult and are handled in
 * onActivityResult. The form fields, the path, the album and the chooserShown flag survive
 * recreation through onSaveInstanceState.
 */
package com.dorvinor.gui.upload;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.login.LoginActivity;

import java.io.File;
import java.util.Map;

public class UploadActivity extends SherlockActivity {
    // saved instance state keys
    private static final String BUNDLE_FIELD_PATH = "path";
    private static final String BUNDLE_FIELD_TITLE = "title";
    private static final String BUNDLE_FIELD_TAGS = "tags";
    private static final String BUNDLE_FIELD_DESCR = "descr";
    private static final String BUNDLE_FIELD_ALBUM_ID = "albid";
    private static final String BUNDLE_FIELD_ALBUM_NAME = "albna";
    private static final String BUNDLE_FIELD_VISIB = "visib";
    private static final String BUNDLE_FIELD_SHOW_CHOOSER = "chooser";

    // album chooser return code
    private static final int ALBUM_SELECT_CODE = 2277;
    // file manager call activity code
    private static final int FILE_SELECT_CODE = 292;
    // visibility consts
    private static final int VISIBILITY_PRIVATE = 2;
    /**
     * Numeric codes sent to the service as EXTRA_VISIBILITY and saved in state. The visibility
     * dialog and the restore switch in onCreate both translate to and from these values.
     */
    private static final int VISIBILITY_HIDDEN = 3;
    private static final int VISIBILITY_PUBLIC = 1;
    // the request code for start the login activity (if the user is not logged)
    private static final int LOGIN_ACT_CODE = 301;

    // controls references
    private TextView mFileName;
    private TextView mVisibilityStat;
    private TextView mAlbumStat;
    private EditText mTags;
    private EditText mTitle;
    private EditText mDescr;
    private RelativeLayout mVisibilityBt;
    private RelativeLayout mAlbumBt;
    private RelativeLayout mChooseFileBt;
    private RelativeLayout mUploadBt;
    private ImageView mThumb;

    // current path of the file for upload
    private String mFilePath = "";
    // current id of the album - default: 0 (outside any album)
    private String mAlbumId = "0";

    // strings with user entered title, tags and description
    private String mTitleStr = "";
    private String mTagsStr = "";
    private String mDescrStr = "";

    // current visibility index (1 - public)
    private int mVisibility = VISIBILITY_PUBLIC;
    /**
     * Result of getPhotoType for the current file: 1 for .mpo, 2 for .jps, -1 when nothing valid
     * is chosen. The upload button only proceeds when it is positive. It is not saved in state but
     * re-derived from the path.
     */
    private int mPhotoType = -1;
    /**
     * Set once showFileChooser runs and saved across recreation, so shareExternalFile does not
     * open the chooser again after a rotation or a return from login.
     */
    private Boolean chooserShown = false;


    /**
     * Wires the four buttons, restores saved state, then routes by login status. A logged-in user
     * gets the restored file or the share/chooser flow; otherwise LoginActivity is started and the
     * flow resumes in onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.upload_lay);
        mFileName = (TextView) findViewById(R.id.upload_file_name_stat);
        mVisibilityStat = (TextView) findViewById(R.id.upload_visibility_stat);
        mAlbumStat = (TextView) findViewById(R.id.upload_album_stat);
        mTags = (EditText) findViewById(R.id.upload_tags_body);
        mTitle = (EditText) findViewById(R.id.upload_title_body);
        mDescr = (EditText) findViewById(R.id.upload_descr_body);
        mVisibilityBt = (RelativeLayout) findViewById(R.id.upload_visibility_bt);
        mAlbumBt = (RelativeLayout) findViewById(R.id.upload_album_bt);
        mChooseFileBt = (RelativeLayout) findViewById(R.id.upload_choose_file_bt);
        mUploadBt = (RelativeLayout) findViewById(R.id.upload_main_bt);
        mThumb =(ImageView) findViewById(R.id.upload_main_thumb);
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.photo_upload_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable background = getResources().getDrawable(R.drawable.action_bar_bg);
        getSupportActionBar().setBackgroundDrawable(background);

        // click on "add photo" button input file event implementation
        mChooseFileBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileChooser();
            }
        });

        // click on "Upload photo" button input file event implementation
        final Context activity = this;
        mUploadBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // read data from the text fields
                mTitleStr = mTitle.getText().toString();
                mTagsStr = mTags.getText().toString();
                mDescrStr = mDescr.getText().toString();
                // if file is chosen and has the right extension (.jps or .mpo)
                if (mPhotoType > 0) {
					// Fields are read at click time, so the last typed text is sent. mPhotoType is
					// only positive alongside a non-empty path ending in .mpo or .jps, because
					// every rejecting branch resets the path and leaves the type at -1.
					Map<String, String> hitParameters=MapBuilder.createEvent("Clicks",
                "Upload activity clicks","UA: Upload photo",null).build();
					EasyTracker.getInstance(getBaseContext()).send(hitParameters);
                    // call intent service
                    final Intent intent = new Intent();
                    intent.setClass(activity, UploadFileService.class);
                    // All form state travels as extras because the activity finishes right after
                    // startService. The service reads the same keys and has defaults only for type
                    // and visibility.
                    intent.putExtra(UploadFileService.EXTRA_FILE_PATH, mFilePath)
                            .putExtra(UploadFileService.EXTRA_TITLE, mTitleStr)
                            .putExtra(UploadFileService.EXTRA_TAGS, mTagsStr)
                            .putExtra(UploadFileService.EXTRA_DESCR, mDescrStr)
                            .putExtra(UploadFileService.EXTRA_ALBUM_ID, mAlbumId)
                            .putExtra(UploadFileService.EXTRA_TYPE, mPhotoType)
                            .putExtra(UploadFileService.EXTRA_VISIBILITY, mVisibility);
                    startService(intent);
                    // Closing at once leaves the upload to the service, which reports progress and
                    // outcome through notifications.
                    finish();
                }
                else {
                    Toast.makeText(activity,
                            getResources().getString(R.string.choose_mpo_or_jps), Toast.LENGTH_LONG)
                            .show();
                }

            }
        });

        // click on "album" button input file event implementation
        mAlbumBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

				Map<String, String> hitParameters=MapBuilder.createEvent("Clicks",
                "Upload activity clicks","UA: Album",null).build();
				EasyTracker.getInstance(getBaseContext()).send(hitParameters);
                Intent i = new Intent();
                i.setClass(activity, ShowAlbumsActivity.class);
                Bundle bdl = new Bundle();
                // The album list is opened for the logged-in user's uid, packed into a bundle by
                // ShowAlbumsActivity.setParams and passed under "start_id_albums". The pick comes
                // back in onActivityResult under ALBUM_SELECT_CODE.
                GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(activity);
                ShowAlbumsActivity.setParams(gs.getUserUid(), bdl);
                i.putExtra("start_id_albums", bdl);
                startActivityForResult(i, ALBUM_SELECT_CODE);
            }
        });

        // click on "visibility" button input file event implementation
        mVisibilityBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog lists public, by link, only you, in that order. The switch below maps
                // item indexes 0, 1, 2 to the codes 1, 3, 2.
                final CharSequence[] items = {
                        getResources().getString(R.string.visibility_public),
                        getResources().getString(R.string.visibility_by_link),
                        getResources().getString(R.string.visibility_only_you)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getResources().getString(R.string.photo_visibility_title));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                // Each choice updates the stored code and the status label and
                                // sends one analytics event. hitParameters is declared in case 0,
                                // and the later cases reuse it because all cases share one switch
                                // block scope.
                                mVisibility = VISIBILITY_PUBLIC;
                                mVisibilityStat.setText(getResources().getString(R.string.visibility_public));
								Map<String, String> hitParameters=MapBuilder.createEvent("Clicks",
                "Upload activity clicks","UA: Set \"Public\" visibility",null).build();
								EasyTracker.getInstance(getBaseContext()).send(hitParameters);
								
                                break;
                            case 1:
                                mVisibility = VISIBILITY_HIDDEN;
                                mVisibilityStat.setText(getResources().getString(R.string.visibility_by_link));
								hitParameters=MapBuilder.createEvent("Clicks",
                "Upload activity clicks","UA: Set \"Only by the link\" visibility",null).build();
								EasyTracker.getInstance(getBaseContext()).send(hitParameters);
								
                                break;
                            case 2:
                                mVisibility = VISIBILITY_PRIVATE;
                                mVisibilityStat.setText(getResources().getString(R.string.visibility_only_you));
								hitParameters=MapBuilder.createEvent("Clicks",
                "Upload activity clicks","UA: Set \"Only you\" visibility",null).build();
								EasyTracker.getInstance(getBaseContext()).send(hitParameters);
								
                                break;

                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // restore state if activity was restarted
        if (savedInstanceState != null) {
            // Restore runs after the listeners are set. The restored strings reach the EditTexts
            // further down, after the login routing.
            mFilePath = savedInstanceState.getString(BUNDLE_FIELD_PATH);
            mTitleStr = savedInstanceState.getString(BUNDLE_FIELD_TITLE);
            mTagsStr = savedInstanceState.getString(BUNDLE_FIELD_TAGS);
            mDescrStr = savedInstanceState.getString(BUNDLE_FIELD_DESCR);
            mVisibility = savedInstanceState.getInt(BUNDLE_FIELD_VISIB);
            mAlbumId = savedInstanceState.getString(BUNDLE_FIELD_ALBUM_ID);
            mDescrStr = savedInstanceState.getString(BUNDLE_FIELD_DESCR);
            // The album label is restored from its saved text; it is not looked up again by
            // mAlbumId.
            mAlbumStat.setText(savedInstanceState.getString(BUNDLE_FIELD_ALBUM_NAME));
            chooserShown = savedInstanceState.getBoolean(BUNDLE_FIELD_SHOW_CHOOSER);
        }

        // if user is logged in then navigate him to upload activity, otherwise - on login activity
        if (GlobalSettings.getInstanceGlobalSettings(this).isLogin()) {
            // A non-empty saved path has already passed getPhotoType, because both selection
            // routes reset rejected paths to "". The name and type are re-derived and the
            // thumbnail rebuilt here with plain execute, while the other two call sites choose the
            // thread pool on Honeycomb and later.
            if (mFilePath.length() != 0) {
                File file = new File(mFilePath);
                String flName = file.getName();
                mFileName.setText(flName);
                mPhotoType = getPhotoType(flName);
                LoadBitmapTask lbt = new LoadBitmapTask();
                lbt.execute(mFilePath);
            }
            // show external file chooser after intent
            else
                shareExternalFile();
        }
        else {
            // Without a login the form is not filled from the share or chooser. The LOGIN_ACT_CODE
            // branch of onActivityResult either resumes with shareExternalFile or finishes.
            final Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_ACT_CODE);
        }

        // restore UI elements states
        if (mTitleStr.length() != 0) {
            // Empty strings are skipped, so an empty saved value leaves the field as the layout
            // created it.
            mTitle.setText(mTitleStr);
        }
        if (mTagsStr.length() != 0) {
            mTags.setText(mTagsStr);
        }
        if (mDescrStr.length() != 0) {
            mDescr.setText(mDescrStr);
        }
        // show the current visibility
        switch (mVisibility) {
            // Public
            case VISIBILITY_PUBLIC:
                // Any value other than the three codes leaves the label unchanged.
                mVisibilityStat.setText(getResources().getString(R.string.visibility_public));
                break;
            // Private (only you)
            case VISIBILITY_PRIVATE:
                mVisibilityStat.setText(getResources().getString(R.string.visibility_only_you));
                break;
            // Hidden (only by the link)
            case VISIBILITY_HIDDEN:
                mVisibilityStat.setText(getResources().getString(R.string.visibility_by_link));
                break;
        }
    }

    /* ---------- EasyTracker Activity Implementation ---------*/
    @Override
    public void onStart() {
        super.onStart();
        // Analytics activity tracking is paired with the lifecycle: it starts after super.onStart
        // and stops after super.onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    /* ---------- EasyTracker Activity Implementation END ---------*/

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The text fields are copied back into the string fields first, so the bundle holds what
        // is on screen now. Otherwise it would hold the values last read by the upload button or
        // restored in onCreate.
        mTitleStr = mTitle.getText().toString();
        mTagsStr = mTags.getText().toString();
        mDescrStr = mDescr.getText().toString();

        // Save the user's current form state
        outState.putString(BUNDLE_FIELD_PATH, mFilePath);
        outState.putString(BUNDLE_FIELD_TITLE, mTitleStr);
        outState.putString(BUNDLE_FIELD_TAGS, mTagsStr);
        outState.putString(BUNDLE_FIELD_DESCR, mDescrStr);
        outState.putString(BUNDLE_FIELD_ALBUM_ID, mAlbumId);
        // The album name is taken from the label, the only place it is kept.
        outState.putString(BUNDLE_FIELD_ALBUM_NAME, mAlbumStat.getText().toString());
        outState.putInt(BUNDLE_FIELD_VISIB, mVisibility);
        outState.putBoolean(BUNDLE_FIELD_SHOW_CHOOSER, chooserShown);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ActionBar home item just closes the screen. Every other item goes to the superclass,
        // and its result is returned.
        boolean ok;
        // emulate push at "back" button (--> on ActionBar)
        if (item.getItemId() == android.R.id.home) {
            finish();
            ok = true;
        }
        else
            ok = super.onOptionsItemSelected(item);
        return ok;
    }


    // implement activity for file manager selection
    private void showFileChooser() {
        // The flag is set before launching, even if no handler exists, so shareExternalFile will
        // not retry the chooser after recreation.
        chooserShown = true;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is offered, because the file is checked afterwards by name in
        // onActivityResult.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getResources().getString(R.string.upload_select_file)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            // If no app can handle ACTION_GET_CONTENT, the user is told and the form stays as it
            // was.
            Toast.makeText(this, getResources().getString(R.string.install_file_manager),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // process the result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the three request codes this activity starts. Other codes only reach the
        // superclass call at the end.
        switch (requestCode) {
            // file was chosen
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Get the Uri of the selected file
                        Uri uri = data.getData();
                        // A null from getPath (unsupported scheme, failed query or no row) becomes
                        // "". Its file name is empty, so getPhotoType returns -1 and the reject
                        // branch runs.
                        mFilePath = getPath(this, uri);
                        if (mFilePath == null)
                            mFilePath = "";
                        File file = new File(mFilePath);
                        String flName = file.getName();
                        mPhotoType = getPhotoType(flName);
                        // if file has valid format then extract thumbnail, otherwise - reset the selection
                        if (mPhotoType > 0) {
                            mFileName.setText(flName);
                            LoadBitmapTask lbt = new LoadBitmapTask();
                            // if SDK higher then Honeycomb
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // From Honeycomb on, execute runs AsyncTasks one after another on
                                // a shared serial executor. executeOnExecutor with
                                // THREAD_POOL_EXECUTOR lets this decode run alongside other tasks.
                                lbt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFilePath);
                            }
                            else
                                lbt.execute(mFilePath);
                        }
                        else {
                            // Rejection clears the path, the label and the thumbnail together,
                            // keeping the rule that a non-empty mFilePath has a valid type;
                            // mPhotoType already holds -1.
                            mFilePath = "";
                            mFileName.setText(getResources().getString(R.string.photo_choose));
                            mThumb.setImageResource(R.drawable.add_photo);
                            Toast.makeText(this,
                                    getResources().getString(R.string.choose_mpo_or_jps),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // returning from album chooser activity
            case ALBUM_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The album activity returns "albumName" for the label and "albumId" for
                        // the upload extra.
                        Bundle bdl = data.getExtras();
                        mAlbumStat.setText(bdl.getString("albumName"));
                        mAlbumId = bdl.getString("albumId");
                    }
                }
                break;
            // returning from login activity
            case LOGIN_ACT_CODE:
                // The login outcome is judged by the stored login state, not by resultCode, so
                // leaving the login screen without logging in shows the toast and closes this
                // screen.
                if (GlobalSettings.getInstanceGlobalSettings(this).isLogin()) {
                    shareExternalFile();
                }
                else {
                    Toast.makeText(this, getResources().getString(R.string.upload_must_be_logged),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // get dorvinor type
    private int getPhotoType(String flName) {
        // names too short to have an extension are not supported
        if (flName.length() < 4)
            return -1;
        // extract .mpo for .jps extension
        return flName.substring(flName.length() - 4, flName.length()).toLowerCase().equals(".mpo") ? 1 :
                (flName.substring(flName.length() - 4, flName.length()).toLowerCase().equals(".jps") ? 2 : -1);
    }


    // get actual path to selected file
    private String getPath(Context context, Uri uri) {
        // Content URIs are resolved through the "_data" column. Any exception, including a missing
        // column from getColumnIndexOrThrow, is swallowed and ends in null. The cursor is closed
        // in finally either way.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                // An empty result set falls through to the final return null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File URIs already carry the path; any other scheme returns null.
            return uri.getPath();
        }
        return null;
    }

    // private async class for generating thumbnails (work in background)
    private class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Target length in pixels for the shorter side of the decoded image; it is doubled for
         * .jps below.
         */
        private static final int THUMB_SIZE = 200;
        /**
         * Per-task copy, so the .jps doubling happens once; each call site creates a fresh task.
         */
        private int mSize = THUMB_SIZE;

        protected Bitmap doInBackground(String... params) {
            boolean jps;
            Bitmap bmp = null;
            try {
                String path = params[0];
                // getPhotoType looks only at the last four characters, lower-cased, so a full path
                // works: "/sd/a/IMG_1.JPS" gives 2.
                jps = getPhotoType(path) == 2;
                if (jps)
                    mSize *= 2;
                // get actual size of the picture without allocating memory (inJustDecodeBounds)
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;

                // calculate factor for scaling the image
                int bitmapSize = Math.min(options.outWidth, options.outHeight);
                // inSampleSize doubles while the shorter side divided by it exceeds mSize.
                // Example: a 4000x3000 .mpo with mSize 200 gives 3000, 1500, 750 and 375, all
                // above 200, then 187 at 16, so it decodes at one sixteenth. A .jps with mSize 400
                // stops at 8, where 375 is not above 400.
                while (bitmapSize / options.inSampleSize > mSize)
                    options.inSampleSize *= 2;

                // allocate memory for bitmap and fill it with thumbnail
                bmp = BitmapFactory.decodeFile(path, options);
                // if stereo we need to extract one image from two
                if (jps) {
                    // A .jps holds two views side by side. The left half (width / 2, full height)
                    // is copied into a new ARGB_8888 bitmap, and the full decode is recycled to
                    // free its pixels.
                    int sourceFullWidth = bmp.getWidth();
                    int sourceFullHeight = bmp.getHeight();
                    int destWidth = sourceFullWidth / 2;
                    int destHeight = sourceFullHeight;
                    Bitmap temp = bmp;
                    // actually we take left image only (width / 2 and the full height)
                    bmp = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    canvas.drawBitmap(temp, new Rect(0, 0, destWidth, destHeight),
                            new Rect(0,0, destWidth, destHeight), null);
                    temp.recycle();
                }
            }
            catch (Exception e) {
                // Any failure here yields null, including a null bmp reaching the .jps branch.
                bmp = null;
            }
            // handle OutOfMemoryError
            catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                // avoid crashing the background thread.
                bmp = null;
            }
            return bmp;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, where mThumb may be touched; a null result keeps whatever
            // image was shown.
            if (result != null)
                setThumbBitmap(result);
        }
    }

    private void setThumbBitmap(Bitmap bm) {
        mThumb.setImageBitmap(bm);
    }

    //reads intent and show external file on upload activity
    private void shareExternalFile() {
        // Handles a single-file share. ACTION_SEND with EXTRA_STREAM goes through the same
        // resolve, classify and thumbnail steps as a chooser result. Any other launch shows the
        // placeholder label and opens the chooser.
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
            Uri uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
            mFilePath = getPath(this, uri);
            // A null path becomes "", which getPhotoType rejects, so an unresolvable share ends in
            // the reject branch below.
            if (mFilePath == null)
                mFilePath = "";
            final File file = new File(mFilePath);
            String flName = file.getName();
            mPhotoType = getPhotoType(flName);
            // if file has valid format then extract thumbnail, otherwise - reset the selection
            if (mPhotoType > 0) {
                mFileName.setText(flName);
                LoadBitmapTask lbt = new LoadBitmapTask();
                // if SDK higher then Honeycomb
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    lbt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFilePath);
                }
                else
                    lbt.execute(mFilePath);
            }
            else {
                // Same reset as for a rejected chooser pick, so mFilePath is only non-empty for a
                // valid type.
                mFilePath = "";
                mFileName.setText(getResources().getString(R.string.photo_choose));
                mThumb.setImageResource(R.drawable.add_photo);
                Toast.makeText(this,
                        getResources().getString(R.string.choose_mpo_or_jps),
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            mFileName.setText(getResources().getString(R.string.photo_choose));
            // chooserShown stops a second chooser when this runs again after recreation or after
            // returning from login.
            if (!chooserShown)
                showFileChooser();
        }
    }

}
