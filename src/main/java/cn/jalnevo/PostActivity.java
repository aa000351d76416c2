/*
 * Lets the user write a comment for an image and choose whether to add a hash tag, then hands
 * those choices back to the launching activity as a result instead of posting anything itself.
 * onCreate reads the image paths from the intent and sets a cancelled result that still carries
 * the album flag. onResume wires the hash tag switch, whose state is kept in SharedPreferences,
 * the comment watcher, the Wi-Fi name and the thumbnail. updateCommentCount computes the
 * characters left and enables or disables the post button; it uses commentEditText and
 * hashTagSwitch set in onResume and btnPost set in onCreateOptionsMenu.
 */
package cn.jalnevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.util.ImageUtility;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.view.CircleProgressBar;
import cn.jalnevo.view.ThumbnailFrameLayout;

import com.theta.lib.rexif.ExifReadException;
import com.theta.lib.rexif.ExifReader;
import com.theta.lib.rexif.entity.JpegImageData;

import java.io.File;
import java.io.IOException;

public class PostActivity extends ThetaBaseActivity {

	// public constant
	public static final String ACTIVITY_PATH = "post";

	/**
	 * Counted once, together with the hash tag text, when the hash tag is on, because the tag and
	 * the comment are joined by this separator.
	 */
	public static final String NOTE_SEPARATOR = " ";

	/**
	 * EXTRA_NAME in intent: imageFileName - name of the image file.
	 */
	public static final String EXTRA_NAME_IMAGE_FILE_NAME = "EXTRA_NAME_IMAGE_FILE_NAME";

	/**
	 * EXTRA_NAME in intent: notes - User-defined comment
	 */
	public static final String EXTRA_NAME_NOTE = "note";

	/**
	 * EXTRA_NAME in intent: thumbFileName - name of the thumbnail image file.
	 */
	public static final String EXTRA_NAME_THUMB_FILE_NAME = "EXTRA_NAME_THUMB_FILE_NAME";

	/**
	 * EXTRA_NAME in intent: hashTagOn - Boolean: ON if a hash tag is added in
	 * the post.
	 */
	public static final String EXTRA_NAME_HASH_TAG = "hashTagOn";

	// non-public constant
	/**
	 * The maximum number of characters of the comment sentence.
	 */
	private static final int MAX_LENGTH_COMMENT = 256;

	// private SharedPreferences
	/**
	 * Key in SharedPreferences: hashTagSwitch
	 */
	private static final String SHARED_PREFERENCE_KEY_HASH_TAG = "hash_tag_switch";

	/**
	 * Required: without it the screen finishes at once with an error toast.
	 */
	private String imageFileName;
	/**
	 * Optional: when null, the thumbnail is taken from the EXIF data of the image file instead.
	 */
	private String thumbFileName;
	/**
	 * Returned in both the cancelled and the OK result so the caller can tell where the screen was
	 * opened from.
	 */
	private boolean isOpenedFromAppAlbum;
	private EditText commentEditText;
	private Switch hashTagSwitch;
	private TextView hashTagView;
	private Button btnPost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_post);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		imageFileName = intent.getStringExtra(EXTRA_NAME_IMAGE_FILE_NAME);
		if (imageFileName == null) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.err_data_corrupt), Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			thumbFileName = intent.getStringExtra(EXTRA_NAME_THUMB_FILE_NAME);
			isOpenedFromAppAlbum = intent.getBooleanExtra(
					EXTRA_NAME_OPEN_FROM_APP_ALBUM, false);
			// The flag is written back into the launching intent, which becomes the cancelled
			// result, so backing out still reports it.
			intent.putExtra(EXTRA_NAME_OPEN_FROM_APP_ALBUM, isOpenedFromAppAlbum);
			setResult(RESULT_CANCELED, intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		final SharedPreferences preference = getSharedPreferences(
				SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
		hashTagSwitch = (Switch) findViewById(R.id.switch_hash_tag);

		// The switch defaults to off until the user first toggles it.
		boolean hashTagOn = preference.getBoolean(SHARED_PREFERENCE_KEY_HASH_TAG, false);
		hashTagSwitch.setChecked(hashTagOn);

		hashTagView = (TextView) findViewById(R.id.text_hash_tag);
		hashTagView.setVisibility(hashTagOn ? View.VISIBLE : View.GONE);

		hashTagSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						SharedPreferences.Editor e = preference.edit();

						e.putBoolean(SHARED_PREFERENCE_KEY_HASH_TAG, isChecked);
						// commit writes synchronously, so the saved choice is in place before the
						// view and the count are updated.
						e.commit();

						hashTagView.setVisibility(isChecked ? View.VISIBLE
								: View.GONE);

						// Toggling changes how many characters remain, because the tag and
						// separator take space from the limit.
						updateCommentCount();

					}
				});

		commentEditText = (EditText) findViewById(R.id.photo_comment);
		commentEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				updateCommentCount();
			}
		});

		LinearLayout wifiLayout = (LinearLayout) findViewById(R.id.wifi_status);
		TextView wifiName = (TextView) wifiLayout
				.findViewById(R.id.setting_list_text);
		String textWifiName = getString(R.string.text_wifi_status);
		wifiName.setText(textWifiName);

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String status = WifiController.getSSID(wifiManager);
		// A null SSID is shown as disconnected.
		if (status == null) {
			status = getString(R.string.text_wifi_status_disconnected);
		}

		TextView wifiStatus = (TextView) wifiLayout
				.findViewById(R.id.setting_list_status);
		wifiStatus.setText(status);

		setThumbnail();
	}

	/**
	 * Uses one of three sources: a given thumbnail file is shown as is; otherwise the embedded
	 * EXIF thumbnail is drawn as a circle; if there is no such thumbnail, or reading fails, the
	 * thumbnail area is hidden. A missing image file closes the screen.
	 */
	private void setThumbnail() {
		ImageView image = (ImageView) findViewById(R.id.post_thumb);

		Drawable drawble = null;
		if (thumbFileName != null) {
			// Drawable.createFromPath returns null when the file cannot be decoded, which leaves
			// the image view empty rather than failing.
			drawble = Drawable.createFromPath(thumbFileName);
			image.setImageDrawable(drawble);
		} else {
			File file = new File(imageFileName);
			if (file.exists()) {
				ExifReader exif = null;
				try {
					exif = new ExifReader(file);
				} catch (IOException e) {
					Log.d(PostActivity.class.getSimpleName(),
							"failed to load thumb.", e);
					hideThumbnailLayout();
					return;
				} catch (ExifReadException e) {
					Log.d(PostActivity.class.getSimpleName(),
							"failed to load thumb.", e);
					hideThumbnailLayout();
					return;
				}
				JpegImageData thumbnail = exif.getThumbnail();
				if (thumbnail != null) {
					byte[] dataObject = thumbnail.getData();
					Bitmap circleThumb = ImageUtility
							.createCircleThumb(dataObject);
					drawble = new BitmapDrawable(getResources(), circleThumb);
					image.setImageDrawable(drawble);

					// The circular progress ring is shown only for the EXIF thumbnail path.
					CircleProgressBar c = (CircleProgressBar) findViewById(R.id.circle_anti_alias);
					c.setVisibility(View.VISIBLE);
				} else {
					hideThumbnailLayout();
				}
			} else {
				// finish does not return from the method, but nothing else runs after the toast.
				finish();
				Toast.makeText(getApplicationContext(),
						getString(R.string.general_error_occurred),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Hidden thumbnail view, and finely align the other layout
	 */
	private void hideThumbnailLayout() {
		ThumbnailFrameLayout thumbLayout = (ThumbnailFrameLayout) findViewById(R.id.circle_thumb_layout);
		thumbLayout.setVisibility(View.GONE);

		FrameLayout photoCommentLayout = (FrameLayout) findViewById(R.id.photo_comment_layout);
		Point p = new Point();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(p);
		// The comment area height is a quarter of the screen width; for example, 1080 px wide
		// gives 270 px.
		int windowWidth = p.x;
		photoCommentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, windowWidth / 4));

		float padding = getResources().getDimension(R.dimen.common_padding);
		photoCommentLayout.setPadding((int) padding, 0, (int) padding, 0);
	}

	public static void startView(final Activity activity,
			final String imageFileName, final String thumbFileName,
			final boolean openFromAppAlbum) {
		if (isApplicationForeground(activity)) {
			startViewPost(activity, imageFileName, thumbFileName,
					openFromAppAlbum);
		} else {
			// Same deferred launch as in other screens: the launch waits in
			// onActivityStartListener until the app is in the foreground again.
			onActivityStartListener = new OnActivityStartListener() {

				@Override
				public void onStartActivity() {
					startViewPost(activity, imageFileName, thumbFileName,
							openFromAppAlbum);
				}
			};
		}
	}

	private static void startViewPost(final Activity activity,
			final String imageFileName, final String thumbFileName,
			final boolean openFromAppAlbum) {
		Intent intent = new Intent(activity, PostActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_NAME_IMAGE_FILE_NAME, imageFileName);
		intent.putExtra(EXTRA_NAME_THUMB_FILE_NAME, thumbFileName);
		intent.putExtra(EXTRA_NAME_OPEN_FROM_APP_ALBUM, openFromAppAlbum);
		// The result comes back to the launching activity's onActivityResult under
		// REQUEST_CODE_POST.
		activity.startActivityForResult(intent, REQUEST_CODE_POST);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_post, menu);
		final View view = menu.findItem(R.id.post_button).getActionView();
		btnPost = (Button) view.findViewById(R.id.btn_post);
		btnPost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The returned intent holds the image path, the comment text, the switch state and
				// the album flag; the hash tag itself is not added here.
				Intent intent = new Intent();
				intent.putExtra(EXTRA_NAME_IMAGE_FILE_NAME, imageFileName);
				intent.putExtra(EXTRA_NAME_NOTE, commentEditText.getText().toString());
				intent.putExtra(EXTRA_NAME_HASH_TAG, hashTagSwitch.isChecked());
				intent.putExtra(EXTRA_NAME_OPEN_FROM_APP_ALBUM, isOpenedFromAppAlbum);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// The first count runs here because btnPost exists only once the menu has been inflated.
		updateCommentCount();
		return true;
	}

	@Override
	protected void processAfterNetworkSwitching() {
	}

	private void updateCommentCount() {
		TextView textCount = (TextView) findViewById(R.id.text_count);

		int inputedLength = commentEditText.length();
		// Example: 40 typed characters leave 256 - 40 = 216; with the hash tag on and a
		// 10-character tag, 10 + 1 more are taken, leaving 205.
		int inputableLength = MAX_LENGTH_COMMENT - inputedLength;

		if (hashTagSwitch.isChecked()) {
			String hashTag = getString(R.string.text_hash_tag);
			inputableLength -= (hashTag.length() + NOTE_SEPARATOR.length());
		}

		textCount.setText(String.valueOf(inputableLength));
		// Zero is still allowed; only a negative count turns red and disables posting.
		if (inputableLength < 0) {
			textCount.setTextColor(Color.RED);
			btnPost.setEnabled(false);
		} else {
			textCount.setTextColor(getResources().getColor(R.color.text));
			btnPost.setEnabled(true);
		}
	}
}
