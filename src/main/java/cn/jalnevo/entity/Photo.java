package cn.jalnevo.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.view.CircleProgressBar;

import com.theta.lib.ptpip.entity.ObjectInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class corresponding to photoinfo table.<br><br>
 *
 * 对应数据库photoinfo表的类。<br><br>
 *
 */
public class Photo implements Comparable<Photo> {

	/**
	 * Capture date delimiter.<br><br>
	 *
	 * 拍摄日期分隔符。<br><br>
	 *
	 */
	private static final String CAPTURE_DATE_DELIMITER = "T";

	/**
	 * Application thumbnail prefix.<br><br>
	 *
	 * 应用缩略图前缀。<br><br>
	 *
	 */
	public static final String APP_THUMB_PREFIX = "little_planet_thumbs_";

	/**
	 * Camera thumbnail prefix.<br><br>
	 *
	 * 相机缩略图前缀。<br><br>
	 *
	 */
	public static final String CAMERA_THUMB_PREFIX = "camera_thumbs_";

	/**
	 * photo thumbnail.<br><br>
	 *
	 * 照片缩略图。<br><br>
	 *
	 */
	private Drawable thumb;

	/**
	 * The CircleProgressBar for display save progress.<br><br>
	 *
	 * 显示保存进度的圆形进度条。<br><br>
	 *
	 */
	private CircleProgressBar circleProgressBar;

	/**
	 * Sample image capture date.<br><br>
	 *
	 * 原始图片的拍摄日期。<br><br>
	 *
	 */
	public static final String SAMPLE_IMAGE_CAPTURE_DATE = "20130801T000000";

	/**
	 * Date format.<br><br>
	 *
	 * 日期格式。<br><br>
	 *
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT_YYYYMMDD
			= new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

	/**
	 * Photo Database ID (not the Model's picture ID).<br><br>
	 *
	 * 照片数据库ID（非Model上的图片ID）<br><br>
	 *
	 */
	private int photoId;

	/**
	 * Model's ID of picture.<br><br>
	 *
	 * Model上图片的ID。<br><br>
	 *
	 */
	private int objectHandle;

	/**
	 * The device model to which the photo belong.<br><br>
	 *
	 * 照片所属的设备模式。<br><br>
	 *
	 */
	private String deviceModel;

	/**
	 * The device serial number to which the photo belong.<br><br>
	 *
	 * 照片所属的设备序列号。<br><br>
	 *
	 */
	private String serialNumber;

	/**
	 * Photo file name.<br><br>
	 *
	 * 照片文件名。<br><br>
	 *
	 */
	private String imageFileName;

	/**
	 * Photo thumbnail file name.<br><br>
	 *
	 * 照片缩略图文件名。<br><br>
	 *
	 */
	private String appThumbFileName;

	/**
	 * These fields mirror the PhotoInfo fields of the same names. init(PhotoInfo) and
	 * PhotoInfo(Photo) copy them across, and only the first of these includes objectHandle.
	 */
	private String cameraThumbFileName;
	private int storageId;
	private int objectFormat;
	private int protectionStatus;
	private int objectCompressedSize;
	private int thumbFormat;
	private int thumbCompressedSize;
	private int thumbPixWidth;
	private int thumbPixHeight;
	private int imagePixWidth;
	private int imagePixHeight;
	private int imageBitDepth;
	private int parentObject;
	private int associationType;
	private int associationDesc;
	private int sequenceNumber;
	private String filename;
	private String captureDate;
	private String modificationDate;
	private String keywords;

	/**
	 * Every field keeps its default here: captureDate is null, while photoId and objectHandle are
	 * 0. compareTo and getCaptureDate(boolean) dereference captureDate, so set it before sorting
	 * or splitting.
	 */
	public Photo() {
	}

	/**
	 * @param photoInfo photoInfo
	 */

	public Photo(PhotoInfo photoInfo) {
		init(photoInfo);
	}

	/**
	 * Constructor with full parameter.<br><br>
	 *
	 * 有全部参数的构造函数。<br><br>
	 *
	 * @param imageFileName imageFileName photo file name.
	 *                      照片文件名。
	 * @param appThumbFileName appThumbFileName thumbnail file name.
	 *                         缩略图文件名。
	 * @param cameraThumbFileName cameraThumbFileName camera file name.
	 *                            相机文件名。
	 * @param objectInfo objectInfo id of the picture in the model device
	 *                              照片在模式设备ID。
	 * @param objectHandle objectHandle id of object's handle value
	 *                                  模式设备ID对象可处理的值
	 */
	public Photo(String imageFileName, String appThumbFileName,
			String cameraThumbFileName, ObjectInfo objectInfo,
			int objectHandle) {
		// objectInfo must be non-null. Every ObjectInfo value listed in init is copied, and the
		// handle comes from the separate argument.
		init(imageFileName, appThumbFileName, cameraThumbFileName, objectInfo,
				objectHandle);
	}

	/**
	 * Initialize the photo with photoInfo.<br><br>
	 *
	 * 用photoInfo初始化Photo<br><br>
	 *
	 * @param photoInfo photoInfo photo information
	 */
	public void init(PhotoInfo photoInfo) {
		// Unlike PhotoInfo's constructors, this copies objectHandle as well. deviceModel,
		// serialNumber, thumb and circleProgressBar are not touched, so calling init on an
		// existing instance keeps their previous values. A null photoInfo throws
		// NullPointerException on the first getter.
		init(photoInfo.getPhotoId(), photoInfo.getImageFileName(),
				photoInfo.getAppThumbFileName(), photoInfo.getCameraThumbFileName(),
				photoInfo.getStorageId(), photoInfo.getObjectFormat(),
				photoInfo.getProtectionStatus(), photoInfo.getObjectCompressedSize(),
				photoInfo.getThumbFormat(), photoInfo.getThumbCompressedSize(),
				photoInfo.getThumbPixWidth(), photoInfo.getThumbPixHeight(),
				photoInfo.getImagePixWidth(), photoInfo.getImagePixHeight(),
				photoInfo.getImageBitDepth(), photoInfo.getParentObject(),
				photoInfo.getAssociationType(), photoInfo.getAssociationDesc(),
				photoInfo.getSequenceNumber(), photoInfo.getFilename(),
				photoInfo.getCaptureDate(), photoInfo.getModificationDate(),
				photoInfo.getKeywords(), photoInfo.getObjectHandle());
	}

	/**
	 * Initialize the photo.<br><br>
	 *
	 * 初始化Photo<br><br>
	 *
	 * @param imageFileName imageFileName photo file name.
	 *                      照片文件名。
	 * @param appThumbFileName appThumbFileName thumbnail file name.
	 *                         缩略图文件名。
	 * @param cameraThumbFileName cameraThumbFileName camera file name.
	 *                            相机文件名。
	 * @param objectInfo objectInfo id of the picture in the model device
	 *                              照片在模式设备ID。
	 * @param objectHandle objectHandle id of object's handle value
	 *                                  模式设备ID对象可处理的值
	 */
	public void init(String imageFileName, String appThumbFileName,
			String cameraThumbFileName, ObjectInfo objectInfo,
			int objectHandle) {
		// ObjectInfo carries no database id, so photoId is fixed at 0 on this path. setPhotoId
		// assigns a different one.
		int photoId = 0;
		int storageId = objectInfo.getStorageID();
		int objectFormat = objectInfo.getObjectFormat();
		int protectionStatus = objectInfo.getProtectionStatus();
		int objectCompressedSize = objectInfo.getObjectCompressedSize();
		int thumbCompressedSize = objectInfo.getThumbCompressedSize();
		int thumbFormat = objectInfo.getThumbFormat();
		int thumbPixWidth = objectInfo.getThumbPixWidth();
		int thumbPixHeight = objectInfo.getThumbPixHeight();
		int imagePixWidth = objectInfo.getImagePixWidth();
		int imagePixHeight = objectInfo.getImagePixHeight();
		int imageBitDepth = objectInfo.getImageBitDepth();
		int parentObject = objectInfo.getParentObject();
		int associationType = objectInfo.getAssociationType();
		int associationDesc = objectInfo.getAssociationDesc();
		int sequenceNumber = objectInfo.getSequenceNumber();
		String filename = objectInfo.getFilename();
		String captureDate = objectInfo.getCaptureDate();
		String modificationDate = objectInfo.getModificationDate();
		String keywords = objectInfo.getKeywords();
		// The argument order must match the private init below. Reading thumbCompressedSize before
		// thumbFormat above does no harm. Swapping the two in this call would still compile, since
		// both are int.
		init(photoId, imageFileName, appThumbFileName, cameraThumbFileName,
				storageId, objectFormat, protectionStatus, objectCompressedSize,
				thumbFormat, thumbCompressedSize, thumbPixWidth, thumbPixHeight,
				imagePixWidth, imagePixHeight, imageBitDepth, parentObject,
				associationType, associationDesc, sequenceNumber, filename,
				captureDate, modificationDate, keywords, objectHandle);
	}

	/**
	 * This is the common sink for both public init methods, and so for every constructor except
	 * the empty one. Unlike PhotoInfo's init, objectHandle comes last.
	 */
	private void init(int photoId, String imageFileName,
			String appThumbFileName, String cameraThumbFileName,
			int storageId, int objectFormat, int protectionStatus,
			int objectCompressedSize, int thumbFormat,
			int thumbCompressedSize, int thumbPixWidth,
			int thumbPixHeight, int imagePixWidth,
			int imagePixHeight, int imageBitDepth,
			int parentObject, int associationType,
			int associationDesc, int sequenceNumber,
			String filename, String captureDate,
			String modificationDate, String keywords,
			int objectHandle) {
		this.photoId = photoId;
		this.imageFileName = imageFileName;
		this.appThumbFileName = appThumbFileName;
		this.cameraThumbFileName = cameraThumbFileName;
		this.storageId = storageId;
		this.objectFormat = objectFormat;
		this.protectionStatus = protectionStatus;
		this.objectCompressedSize = objectCompressedSize;
		this.thumbFormat = thumbFormat;
		this.thumbCompressedSize = thumbCompressedSize;
		this.thumbPixWidth = thumbPixWidth;
		this.thumbPixHeight = thumbPixHeight;
		this.imagePixWidth = imagePixWidth;
		this.imagePixHeight = imagePixHeight;
		this.imageBitDepth = imageBitDepth;
		this.parentObject = parentObject;
		this.associationType = associationType;
		this.associationDesc = associationDesc;
		this.sequenceNumber = sequenceNumber;
		this.filename = filename;
		this.captureDate = captureDate;
		this.modificationDate = modificationDate;
		this.keywords = keywords;
		this.objectHandle = objectHandle;
	}

	/**
	 * Return thumbnail.<br><br>
	 *
	 *返回缩略图<br><br>
	 *
	 */
	public Drawable getThumb() {
		return thumb;
	}

	/**
	 * Set thumbnail.<br><br>
	 * 设置缩略图<br>
	 *
	 * @param thumb thumb thumbnail.
	 *                缩略图
	 */
	public void setThumb(Drawable thumb) {
		this.thumb = thumb;
	}

	/**
	 * Return photoId.<br><br>
	 *
	 * 返回photoId<br>
	 *
	 */
	public int getPhotoId() {
		return photoId;
	}

	/**
	 * Set photoId.<br><br>
	 *
	 * 设置photoId<br>
	 *
	 */
	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	/**
	 * Get ObjectHandle.<br><br>
	 *
	 * 得到ObjectHandle<br><br>
	 *
	 */
	public int getObjectHandle() {
		return objectHandle;
	}

	/**
	 *  Set ObjectHandle.<br><br>
	 *
	 * 设置ObjectHandle<br><br>
	 *
	 */
	public void setObjectHandle(int handle) {
		this.objectHandle = handle;
	}

	/**
	 * Return captureDate.<br><br>
	 *
	 * 返回CaptureDate<br><br>
	 *
	 */
	public String getCaptureDate() {
		return captureDate;
	}

	/**
	 * Return captureDate.<br><br>
	 *
	 * 返回CaptureDate<br><br>
	 *
	 *@param onlyDate onlyDate is only need date or not.
	 *                是否只得到date
	 */
	public String getCaptureDate(boolean onlyDate) {
		// This splits "20130801T000000" into "20130801" and "000000". A date without T yields a
		// single element, so asking for the time part throws ArrayIndexOutOfBoundsException. A
		// null captureDate throws NullPointerException for either flag.
		String[] time = captureDate.split(CAPTURE_DATE_DELIMITER);
		return onlyDate ? time[0] : time[1];
	}

	/**
	 * Get localized CaptureDate.<br><br>
	 *
	 * 得到本地化的CaptureDate<br><br>
	 *
	 */
	public String getLocarizedCaptureDate(SimpleDateFormat locarizedDateFormat) {
		String localized = null;
		try {
			// parse(String) reads only as much text as yyyyMMdd needs. So "20130801T000000" yields
			// 1 August 2013 and the time part is ignored. Only ParseException is handled, and it
			// falls back to the raw captureDate string.
			Date date = SIMPLE_DATE_FORMAT_YYYYMMDD.parse(captureDate);
			localized = locarizedDateFormat.format(date);
		} catch (ParseException e) {
			Log.d("getLocarizedCaptureDate",
					"captureDate has illegal format.", e);
			localized = captureDate;
		}
		return localized;
	}

	/**
	 * Set captureDate.<br><br>
	 *
	 *设置CaptureDate<br><br>
	 *
	 */
	public void setCaptureDate(String captureDate) {
		this.captureDate = captureDate;
	}

	/**
	 * Get the CircleProgressBar for displaying save progress.<br><br>
	 *
	 *获取用于显示保存进度的CircleProgressBar。<br><br>
	 *
	 */
	public CircleProgressBar getCircleProgressBar() {
		return circleProgressBar;
	}

	/**
	 * Set the CircleProgressBar for displaying save progress.<br><br>
	 *
	 *设置用于显示保存进度的CircleProgressBar。<br><br>
	 *@param circleProgressBar circleProgressBar CircleProgressBar displays the save progress
	 *                                          CircleProgressBar显示保存的进度
	 */
	public void setCircleProgressBar(CircleProgressBar circleProgressBar) {
		this.circleProgressBar = circleProgressBar;
	}

	/**
	 * Compare the time before or after.<br><br>
	 *
	 *比较时间的前后。<br><br>
	 *
	 */
	@Override
	public int compareTo(Photo another) {
		// captureDate is expected as digits with a single T between date and time, like
		// SAMPLE_IMAGE_CAPTURE_DATE. For example, "20130801T000000" becomes 20130801000000, which
		// needs a long. A null or otherwise non-numeric date throws while sorting.
		long captureDate1 = Long.parseLong(captureDate.replace(CAPTURE_DATE_DELIMITER, ""));
		long captureDate2 = Long.parseLong(another.getCaptureDate().replace(CAPTURE_DATE_DELIMITER, ""));
		int result = 0;
		// The later capture sorts first, so sorting a list gives newest-to-oldest order.
		if (captureDate1 > captureDate2) {
			result = -1;
		} else if (captureDate1 < captureDate2) {
			result = 1;
		} else {
			Log.d("THETA_LOG", "this id@" + photoId + ", another id@" + another.getPhotoId());
			// On the same timestamp, the higher photoId sorts first. With ids 5 and 3, -(5 - 3) =
			// -2, so id 5 comes ahead. Only equal ids make the result 0.
			result = -(photoId - another.getPhotoId());
		}
		return result;
	}

	/**
	 * compare whether the same photo.<br><br>
	 *
	 *比较是否相同的照片。<br><br>
	 *
	 */
	@Override
	public boolean equals(Object object) {
		// Two photos are equal when any one of the three file names is non-null on both sides and
		// matches. photoId, objectHandle and dates are ignored, so sharing only a camera thumbnail
		// name is enough.
		boolean feedback = true;
		if (null == object || !(object instanceof Photo)) {
			feedback = false;
		} else {
			Photo anotherPhoto = (Photo) object;
			String anotherImageFileName = anotherPhoto.getImageFileName();
			String anotherAppThumbFileName = anotherPhoto.getAppThumbFileName();
			String anotherCameraThumbFileName = anotherPhoto.getCameraThumbFileName();
			// A null name on either side never counts as a match, even when the other side is null
			// too.
			if ((anotherImageFileName != null && imageFileName != null && anotherImageFileName
					.equals(imageFileName))
					|| (anotherAppThumbFileName != null && appThumbFileName != null && anotherAppThumbFileName
						.equals(appThumbFileName))
					|| (anotherCameraThumbFileName != null && cameraThumbFileName != null && anotherCameraThumbFileName
						.equals(cameraThumbFileName))) {
				feedback = true;
			} else {
				feedback = false;
			}
		}
		return feedback;
	}

	/**
	 * Get filestoreId.<br><br>
	 *
	 *得到filestoreId<br><br>
	 *
	 */
	public int getStorageId() {
		return storageId;
	}

	/**
	 * Set filestoreId.<br><br>
	 *
	 *设置filestoreId<br><br>
	 *
	 */
	public void setStorageId(int storageId) {
		this.storageId = storageId;
	}

	/**
	 * Get ObjectFormat.<br><br>
	 *
	 *得到ObjectFormat<br><br>
	 *
	 */
	public int getObjectFormat() {
		return objectFormat;
	}

	/**
	 * Set ObjectFormat.<br><br>
	 *
	 *设置ObjectFormat<br><br>
	 *
	 */
	public void setObjectFormat(int objectFormat) {
		this.objectFormat = objectFormat;
	}

	/**
	 * Get protectionStatus.<br><br>
	 *
	 *得到protectionStatus<br><br>
	 *
	 */
	public int getProtectionStatus() {
		return protectionStatus;
	}

	/**
	 * Set protectionStatus.<br><br>
	 *
	 *设置protectionStatus<br><br>
	 *
	 */
	public void setProtectionStatus(int protectionStatus) {
		this.protectionStatus = protectionStatus;
	}

	/**
	 * Get the objectCompressedSize.<br><br>
	 *
	 *得到objectCompressedSize<br><br>
	 *
	 */
	public int getObjectCompressedSize() {
		return objectCompressedSize;
	}

	/**
	 * Set the objectCompressedSize.<br><br>
	 *
	 *设置objectCompressedSize<br><br>
	 *
	 */
	public void setObjectCompressedSize(int objectCompressedSize) {
		this.objectCompressedSize = objectCompressedSize;
	}

	/**
	 * Get the thumbnail format.<br><br>
	 *
	 *得到缩略图格式<br><br>
	 *
	 */
	public int getThumbFormat() {
		return thumbFormat;
	}

	/**
	 * Set the thumbnail format.<br><br>
	 *
	 *设置缩略图格式<br><br>
	 *
	 */
	public void setThumbFormat(int thumbFormat) {
		this.thumbFormat = thumbFormat;
	}

	/**
	 * Get the size of the compressed thumbnail.<br><br>
	 *
	 *得到压缩缩略图的大小<br><br>
	 *
	 */
	public int getThumbCompressedSize() {
		return thumbCompressedSize;
	}

	/**
	 * Set the size of the compressed thumbnail.<br><br>
	 *
	 *设置压缩缩略图大小<br><br>
	 *
	 */
	public void setThumbCompressedSize(int thumbCompressedSize) {
		this.thumbCompressedSize = thumbCompressedSize;
	}

	/**
	 * Get the pixel width of the thumbnail.<br><br>
	 *
	 *得到缩略图像素宽度<br><br>
	 *
	 */
	public int getThumbPixWidth() {
		return thumbPixWidth;
	}

	/**
	 * Set the pixel width of the thumbnail.<br><br>
	 *
	 *设置缩略图像素宽度<br><br>
	 *
	 */
	public void setThumbPixWidth(int thumbPixWidth) {
		this.thumbPixWidth = thumbPixWidth;
	}

	/**
	 * Get the pixel height of the thumbnail.<br><br>
	 *
	 *得到缩略图像素高度<br><br>
	 *
	 */
	public int getThumbPixHeight() {
		return thumbPixHeight;
	}

	/**
	 * Set the pixel height of the thumbnail.<br><br>
	 *
	 *设置缩略图像素高度<br><br>
	 *
	 */
	public void setThumbPixHeight(int thumbPixHeight) {
		this.thumbPixHeight = thumbPixHeight;
	}

	/**
	 * Get the pixel width of the photo.<br><br>
	 *
	 *得到照片像素宽度<br><br>
	 *
	 */
	public int getImagePixWidth() {
		return imagePixWidth;
	}

	/**
	 * Set the pixel width of the photo.<br><br>
	 *
	 *设置照片像素宽度<br><br>
	 *
	 */
	public void setImagePixWidth(int imagePixWidth) {
		this.imagePixWidth = imagePixWidth;
	}

	/**
	 * Get the pixel height of the photo.<br><br>
	 *
	 *得到照片像素高度<br><br>
	 *
	 */
	public int getImagePixHeight() {
		return imagePixHeight;
	}

	/**
	 * Set the pixel height of the photo.<br><br>
	 *
	 *设置照片像素高度<br><br>
	 *
	 */
	public void setImagePixHeight(int imagePixHeight) {
		this.imagePixHeight = imagePixHeight;
	}

	/**
	 * Get the bit depth of the photo.<br><br>
	 *
	 *得到照片的位深度<br><br>
	 *
	 */
	public int getImageBitDepth() {
		return imageBitDepth;
	}

	/**
	 * Set the bit depth of the photo.<br><br>
	 *
	 *设置照片的位深度<br><br>
	 *
	 */
	public void setImageBitDepth(int imageBitDepth) {
		this.imageBitDepth = imageBitDepth;
	}

	/**
	 * Get ParentObject.<br><br>
	 *
	 *得到ParentObject<br><br>
	 *
	 */
	public int getParentObject() {
		return parentObject;
	}

	/**
	 * Set ParentObject.<br><br>
	 *
	 *设置ParentObject<br><br>
	 *
	 */
	public void setParentObject(int parentObject) {
		this.parentObject = parentObject;
	}

	/**
	 * Get AssociationType.<br><br>
	 *
	 *得到AssociationType<br><br>
	 *
	 */
	public int getAssociationType() {
		return associationType;
	}

	/**
	 * Set AssociationType.<br><br>
	 *
	 *设置AssociationType<br><br>
	 *
	 */
	public void setAssociationType(int associationType) {
		this.associationType = associationType;
	}

	/**
	 * Get AssociationDesc.<br><br>
	 *
	 *得到AssociationDesc<br><br>
	 *
	 */
	public int getAssociationDesc() {
		return associationDesc;
	}

	/**
	 * Set AssociationDesc.<br><br>
	 *
	 *设置AssociationDesc<br><br>
	 *
	 */
	public void setAssociationDesc(int associationDesc) {
		this.associationDesc = associationDesc;
	}

	/**
	 * Get SequenceNumber.<br><br>
	 *
	 *得到SequenceNumber<br><br>
	 *
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Set SequenceNumber.<br><br>
	 *
	 *设置SequenceNumber<br><br>
	 *
	 */
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Get Filename.<br><br>
	 *
	 *得到Filename<br><br>
	 *
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Set Filename.<br><br>
	 *
	 *设置Filename<br><br>
	 *
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Get ModificationDate.<br><br>
	 *
	 *得到ModificationDate<br><br>
	 *
	 */
	public String getModificationDate() {
		return modificationDate;
	}

	/**
	 * Set ModificationDate.<br><br>
	 *
	 *设置ModificationDate<br><br>
	 *
	 */
	public void setModificationDate(String modificationDate) {
		this.modificationDate = modificationDate;
	}

	/**
	 * Get keywords.<br><br>
	 *
	 *得到keywords<br><br>
	 *
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * Set Keywords.<br><br>
	 *
	 *设置Keywords<br><br>
	 *
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * Get AppThumbFileName.<br><br>
	 *
	 *得到AppThumbFileName<br><br>
	 *
	 */
	public String getAppThumbFileName() {
		return appThumbFileName;
	}

	/**
	 * Set AppThumbFileName.<br><br>
	 *
	 *设置AppThumbFileName<br><br>
	 *
	 */
	public void setAppThumbFileName(String appThumbFileName) {
		this.appThumbFileName = appThumbFileName;
	}

	/**
	 * Get CameraThumbFileName.<br><br>
	 *
	 *得到CameraThumbFileName<br><br>
	 *
	 */
	public String getCameraThumbFileName() {
		return cameraThumbFileName;
	}

	/**
	 * Set CameraThumbFileName.<br><br>
	 *
	 *设置CameraThumbFileName<br><br>
	 *
	 */
	public void setCameraThumbFileName(String cameraThumbFileName) {
		this.cameraThumbFileName = cameraThumbFileName;
	}

	/**
	 * Get ImageFileName.<br><br>
	 *
	 *得到ImageFileName<br><br>
	 *
	 */
	public String getImageFileName() {
		return imageFileName;
	}

	/**
	 * Set ImageFileName.<br><br>
	 *
	 *设置ImageFileName<br><br>
	 *
	 */
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	/**
	 * <p/>
	 * Judge if the same photo is saved in the application.<br>
	 * <br>
	 *
	 * 判断一照片是否保存在应用中。<br><br>
	 *
	 * @param context
	 *            Context context
	 * @return judge 判断是否
	 */
	public boolean isSavedInApp(Context context) {
		boolean judge = false;
		DBAdapter dbAdapter = new DBAdapter(context);
		// This checks by the image file name alone, in the first position. The two thumbnail
		// checks below pass their names in the second and third positions.
		judge = dbAdapter.check(imageFileName, null, null);

		return judge;
	}

	/**
     *
     *判断一应用缩略图是否保存在应用中<br><br>
     *
     * @param context
     *            Context context
     * @return judge 判断是否
     */
	public boolean hasAppThumbSavedInApp(Context context) {
		boolean judge = false;
		DBAdapter dbAdapter = new DBAdapter(context);
		judge = dbAdapter.check(null, appThumbFileName, null);

		return judge;
	}

	/**
	 * <p>
     *
     *判断一相机缩略图是否保存在应用中<br><br>
	 *
	 * @param context
	 *            Context context
	 * @return judge 判断是否
	 */
	public boolean hasCameraThumbSavedInApp(Context context) {
		boolean judge = false;
		DBAdapter dbAdapter = new DBAdapter(context);
		judge = dbAdapter.check(null, null, cameraThumbFileName);
		return judge;
	}

	/**
	 * Get the device model.<br><br>
	 *
	 *得到该设备模式。<br><br>
	 *
	 */
	public String getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Set the device model.<br><br>
	 *
	 *设置设备型号。<br><br>
	 *
	 */
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	/**
	 * Get device serial number.<br><br>
	 *
	 *得到设备序列号。<br><br>
	 *
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Set device serial number.<br><br>
	 *
	 *设置设备序列号<br><br>
	 *
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
