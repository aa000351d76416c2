package cn.jalnevo.db.entity;

import cn.jalnevo.entity.Photo;

/**
 * Class corresponding to photoInfo table.<br><br>
 *
 * 对应数据库photoinfo表的类<br><br>
 *
 */
public class PhotoInfo {

	/**
	 * Photo DB ID.<br><br>
	 *
	 * 照片id<br><br>
	 *
	 */
	private int photoId;

	/**
	 * Object handle of the image on Camera<br><br>
	 *
	 * 相机上图片的objectHandle<br><br>
	 *
	 */
	private int objectHandle;

	/**
	 * File name of the image on Camera<br><br>
	 *
	 * 相机上图片的文件名称<br><br>
	 *
	 */
	private String imageFileName;

	/**
	 * File name of the application thumbnail<br><br>
	 *
	 * 应用的缩略图文件名称<br><br>
	 *
	 */
	private String appThumbFileName;

	/**
	 * File name of the camera thumbnail<br><br>
	 *
	 * 相机上图片的缩略图文件名称<br><br>
	 *
	 */
	private String cameraThumbFileName;

	/**
	 * Same as ObjectInfo.getStorageID()<br><br>
	 *
	 * storageId值
	 *
	 */
	private int storageId;

	/**
	 * Same as ObjectInfo.getObjectFormat()<br><br>
	 *
	 * objectFormat值
	 *
	 */
	private int objectFormat;

	/**
	 * Same as ObjectInfo.getProtectionStatus()<br><br>
	 *
	 * protectionStatus值
	 *
	 */
	private int protectionStatus;

	/**
	 * Same as ObjectInfo.getObjectCompressedSize()<br><br>
	 *
	 * objectCompressedSize值
	 *
	 */
	private int objectCompressedSize;

	/**
	 * Same as ObjectInfo.getThumbFormat()<br><br>
	 *
	 * thumbFormat值
	 *
	 */
	private int thumbFormat;

	/**
	 * Same as ObjectInfo.getThumbCompressedSize()<br><br>
	 *
	 * thumbCompressedSize值
	 *
	 */
	private int thumbCompressedSize;

	/**
	 * Same as ObjectInfo.getThumbPixWidth()<br><br>
	 *
	 * thumbPixWidth值
	 *
	 */
	private int thumbPixWidth;

	/**
	 * Same as ObjectInfo.getThumbPixHeight()<br><br>
	 *
	 * thumbPixHeight值
	 *
	 */
	private int thumbPixHeight;

	/**
	 * Same as ObjectInfo.getImagePixWidth()<br><br>
	 *
	 * imagePixWidth值
	 *
	 */
	private int imagePixWidth;

	/**
	 * Same as ObjectInfo.getImagePixHeight()<br><br>
	 *
	 * imagePixHeight值
	 *
	 */
	private int imagePixHeight;

	/**
	 * Same as ObjectInfo.getImageBitDepth()<br><br>
	 *
	 * imageBitDepth值
	 *
	 */
	private int imageBitDepth;

	/**
	 * Same as ObjectInfo.getParentObject()<br><br>
	 *
	 * parentObject值
	 *
	 */
	private int parentObject;

	/**
	 * Same as ObjectInfo.getAssociationType()<br><br>
	 *
	 * associationType值
	 *
	 */
	private int associationType;

	/**
	 * Same as ObjectInfo.getAssociationDesc()<br><br>
	 *
	 * associationDesc值
	 *
	 */
	private int associationDesc;

	/**
	 * Same as ObjectInfo.getSequenceNumber()<br><br>
	 *
	 * sequenceNumber值
	 *
	 */
	private int sequenceNumber;

	/**
	 * Same as ObjectInfo.getFilename()<br><br>
	 *
	 * filename值
	 *
	 */
	private String filename;

	/**
	 * Same as ObjectInfo.getCaptureDate()<br><br>
	 *
	 * captureDate值
	 *
	 */
	private String captureDate;

	/**
	 * Same as ObjectInfo.getModificationDate()<br><br>
	 *
	 * modificationDate值
	 *
	 */
	private String modificationDate;

	/**
	 * Same as ObjectInfo.getKeywords()<br><br>
	 *
	 * keywords值
	 *
	 */
	private String keywords;

	/**
	 * Copy constructor.<br><br>
	 *
	 * 拷贝构造函数<br><br>
	 *
	 * @param photo photo instance Photo对象
	 */
	public PhotoInfo(Photo photo) {
		// Every field that init takes is copied from the Photo, but objectHandle is not among
		// them. The new instance therefore holds objectHandle 0 until setObjectHandle is called.
		// deviceModel, serialNumber, thumb and circleProgressBar are not carried over. A null
		// photo throws NullPointerException on the first getter.
		init(photo.getPhotoId(), photo.getImageFileName(),
				photo.getAppThumbFileName(), photo.getCameraThumbFileName(),
				photo.getStorageId(), photo.getObjectFormat(),
				photo.getProtectionStatus(), photo.getObjectCompressedSize(),
				photo.getThumbFormat(), photo.getThumbCompressedSize(),
				photo.getThumbPixWidth(), photo.getThumbPixHeight(),
				photo.getImagePixWidth(), photo.getImagePixHeight(),
				photo.getImageBitDepth(), photo.getParentObject(),
				photo.getAssociationType(), photo.getAssociationDesc(),
				photo.getSequenceNumber(), photo.getFilename(),
				photo.getCaptureDate(), photo.getModificationDate(),
				photo.getKeywords());
	}

	/**
	 * Constructor with full parameter.<br><br>
	 *
	 * 有全部参数的构造函数。<br><br>
	 *
	 * @param photoId photoId Photo DB ID.
	 * @param imageFileName imageFileName File name of the Image on Camera
	 * @param appThumbFileName appThumbFileName File name of the app thumbnail
	 * @param cameraThumbFileName cameraThumbFileName File name of the camera thumbnail
	 * @param storageId storageId Same as ObjectInfo.getStorageID()
	 * @param objectFormat objectFormat Same as ObjectInfo.getObjectFormat()
	 * @param protectionStatus protectionStatus Same as ObjectInfo.getProtectionStatus()
	 * @param objectCompressedSize objectCompressedSize Same as ObjectInfo.getObjectCompressedSize()
	 * @param thumbFormat thumbFormat Same as ObjectInfo.getThumbFormat()
	 * @param thumbCompressedSize thumbCompressedSize Same as ObjectInfo.getThumbCompressedSize()
	 * @param thumbPixWidth thumbPixWidth Same as ObjectInfo.getThumbPixWidth()
	 * @param thumbPixHeight thumbPixHeight Same as ObjectInfo.getThumbPixHeight()
	 * @param imagePixWidth imagePixWidth Same as ObjectInfo.getImagePixWidth()
	 * @param imagePixHeight imagePixHeight Same as ObjectInfo.getImagePixHeight()
	 * @param imageBitDepth imageBitDepth Same as ObjectInfo.getImageBitDepth()
	 * @param parentObject parentObject Same as ObjectInfo.getParentObject()
	 * @param associationType associationType Same as ObjectInfo.getAssociationType()
	 * @param associationDesc associationDesc Same as ObjectInfo.getAssociationDesc()
	 * @param sequenceNumber sequenceNumber Same as ObjectInfo.getSequenceNumber()
	 * @param filename filename Same as ObjectInfo.getFilename()
	 * @param captureDate captureDate Same as ObjectInfo.getCaptureDate()
	 * @param modificationDate modificationDate Same as ObjectInfo.getModificationDate()
	 * @param keywords keywords	Same as ObjectInfo.getKeywords()
	 */
	public PhotoInfo(
			int photoId,
			String imageFileName,
			String appThumbFileName,
			String cameraThumbFileName,
			int storageId,
			int objectFormat,
			int protectionStatus,
			int objectCompressedSize,
			int thumbFormat,
			int thumbCompressedSize,
			int thumbPixWidth,
			int thumbPixHeight,
			int imagePixWidth,
			int imagePixHeight,
			int imageBitDepth,
			int parentObject,
			int associationType,
			int associationDesc,
			int sequenceNumber,
			String filename,
			String captureDate,
			String modificationDate,
			String keywords) {
		// This takes the same fields as the copy constructor. objectHandle is not a parameter, so
		// it starts at 0 and can only be given a value through setObjectHandle.
		init(photoId, imageFileName, appThumbFileName, cameraThumbFileName,
				storageId, objectFormat, protectionStatus, objectCompressedSize,
				thumbFormat, thumbCompressedSize, thumbPixWidth, thumbPixHeight,
				imagePixWidth, imagePixHeight, imageBitDepth, parentObject,
				associationType, associationDesc, sequenceNumber, filename, captureDate,
				modificationDate, keywords);
	}

	/**
	 * This is shared by both constructors. Sixteen of the twenty-three parameters are int, so
	 * swapping a pair such as thumbPixWidth and thumbPixHeight still compiles. Keep both callers'
	 * argument order identical to this list.
	 */
	private void init(
			int photoId,
			String imageFileName,
			String appThumbFileName,
			String cameraThumbFileName,
			int storageId,
			int objectFormat,
			int protectionStatus,
			int objectCompressedSize,
			int thumbFormat,
			int thumbCompressedSize,
			int thumbPixWidth,
			int thumbPixHeight,
			int imagePixWidth,
			int imagePixHeight,
			int imageBitDepth,
			int parentObject,
			int associationType,
			int associationDesc,
			int sequenceNumber,
			String filename,
			String captureDate,
			String modificationDate,
			String keywords) {
		// Values are stored exactly as given, with no range, sign or null checks. Zero sizes,
		// negative numbers and null names all reach the fields unchanged.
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
		// filename is assigned independently of imageFileName, and nothing here requires the two
		// to match.
		this.filename = filename;
		// captureDate is kept as a plain string. Photo.compareTo and Photo.getCaptureDate(boolean)
		// expect the form of Photo.SAMPLE_IMAGE_CAPTURE_DATE, digits with a T between date and
		// time, and throw on other shapes.
		this.captureDate = captureDate;
		this.modificationDate = modificationDate;
		this.keywords = keywords;
	}

	/**
	 * Get the photo DB ID.<br><br>
	 *
	 * 得到照片id<br><br>
	 *
	 * @return int Photo DB ID Photo DB ID
	 */
	public int getPhotoId() {
		// When built from a Photo that came from an ObjectInfo, this is 0, because that path fixes
		// photoId to 0.
		return photoId;
	}

	/**
	 * Set the photo DB ID.<br><br>
	 *
	 * 设置照片id<br><br>
	 *
	 * @param photoId Photo DB ID Photo DB ID
	 */
	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	/**
	 * Get the storage ID.<br><br>
	 *
	 * 得到storage ID<br><br>
	 *
	 * @return storageId Storage ID Storage ID
	 */
	public int getStorageId() {
		return storageId;
	}

	/**
	 * Set the storage ID.<br><br>
	 *
	 * 设置storage ID<br><br>
	 *
	 * @param storageId Storage ID Storage ID
	 */
	public void setStorageId(int storageId) {
		this.storageId = storageId;
	}

	/**
	 * Get the object format.<br><br>
	 *
	 * 得到objectFormat<br><br>
	 *
	 * @return objectFormat Object Format Object Format
	 */
	public int getObjectFormat() {
		return objectFormat;
	}

	/**
	 * Set the object format.<br><br>
	 *
	 * 设置objectFormat<br><br>
	 *
	 * @param objectFormat Object Format Object Format
	 */
	public void setObjectFormat(int objectFormat) {
		this.objectFormat = objectFormat;
	}

	/**
	 * Get the protection status.<br><br>
	 *
	 * 得到保护状态<br><br>
	 *
	 * @return int Protection Status
	 */
	public int getProtectionStatus() {
		return protectionStatus;
	}

	/**
	 * Set the protection status.<br><br>
	 *
	 * 设置保护状态<br><br>
	 *
	 * @param protectionStatus Protection Status
	 */
	public void setProtectionStatus(int protectionStatus) {
		this.protectionStatus = protectionStatus;
	}

	/**
	 * Get the object compressed size.<br><br>
	 *
	 * 得到objectCompressedSize<br><br>
	 *
	 * @return int Object Compressed Size
	 */
	public int getObjectCompressedSize() {
		return objectCompressedSize;
	}

	/**
	 * Set the object compressed size.<br><br>
	 *
	 * 设置objectCompressedSize<br><br>
	 *
	 * @param objectCompressedSize Object Compressed Size
	 */
	public void setObjectCompressedSize(int objectCompressedSize) {
		this.objectCompressedSize = objectCompressedSize;
	}

	/**
	 * Get the thumb format.<br><br>
	 *
	 * 得到thumbFormat<br><br>
	 *
	 * @return int Thumb Format
	 */
	public int getThumbFormat() {
		return thumbFormat;
	}

	/**
	 * Set the thumb format.<br><br>
	 *
	 * 设置thumbFormat<br><br>
	 *
	 * @param thumbFormat Thumb Format
	 */
	public void setThumbFormat(int thumbFormat) {
		this.thumbFormat = thumbFormat;
	}

	/**
	 * Get the thumb compressed size.<br><br>
	 *
	 * 得到thumbCompressedSize<br><br>
	 *
	 * @return int Thumb Compressed Size
	 */
	public int getThumbCompressedSize() {
		return thumbCompressedSize;
	}

	/**
	 * Set the thumb compressed size.<br><br>
	 *
	 * 设置thumbCompressedSize<br><br>
	 *
	 * @param thumbCompressedSize Thumb Compressed Size
	 */
	public void setThumbCompressedSize(int thumbCompressedSize) {
		this.thumbCompressedSize = thumbCompressedSize;
	}

	/**
	 * Get the thumb pix width.<br><br>
	 *
	 * 得到thumbPixWidth<br><br>
	 *
	 * @return int Thumb Pix Width
	 */
	public int getThumbPixWidth() {
		return thumbPixWidth;
	}

	/**
	 * Set the thumb pix width.<br><br>
	 *
	 * 设置thumbPixWidth<br><br>
	 *
	 * @param thumbPixWidth Thumb Pix Width
	 */
	public void setThumbPixWidth(int thumbPixWidth) {
		this.thumbPixWidth = thumbPixWidth;
	}

	/**
	 * Get the thumb pix height.<br><br>
	 *
	 * 得到thumbPixHeight<br><br>
	 *
	 * @return int Thumb Pix Height
	 */
	public int getThumbPixHeight() {
		return thumbPixHeight;
	}

	/**
	 * Set the thumb pix height.<br><br>
	 *
	 * 设置thumbPixHeight<br><br>
	 *
	 * @param thumbPixHeight Thumb Pix Height
	 */
	public void setThumbPixHeight(int thumbPixHeight) {
		this.thumbPixHeight = thumbPixHeight;
	}

	/**
	 * Get the image pix width.<br><br>
	 *
	 * 得到imagePixWidth<br><br>
	 *
	 * @return int Image Pix Width
	 */
	public int getImagePixWidth() {
		return imagePixWidth;
	}

	/**
	 * Set the imge pix width.<br><br>
	 *
	 * 设置imagePixWidth<br><br>
	 *
	 * @param imagePixWidth Image Pix Width
	 */
	public void setImagePixWidth(int imagePixWidth) {
		this.imagePixWidth = imagePixWidth;
	}

	/**
	 * Get the image pix height.<br><br>
	 *
	 * 得到imagePixHeight<br><br>
	 *
	 * @return int Image Pix Height
	 */
	public int getImagePixHeight() {
		return imagePixHeight;
	}

	/**
	 * Set the image pix height.<br><br>
	 *
	 * 设置imagePixHeight<br><br>
	 *
	 * @param imagePixHeight Image Pix Height
	 */
	public void setImagePixHeight(int imagePixHeight) {
		this.imagePixHeight = imagePixHeight;
	}

	/**
	 * Get the image bit depth.<br><br>
	 *
	 * 得到imageBitDepth<br><br>
	 *
	 * @return int Image Bit Depth
	 */
	public int getImageBitDepth() {
		return imageBitDepth;
	}

	/**
	 * Set the image bit depth.<br><br>
	 *
	 * 设置imageBitDepth<br><br>
	 *
	 * @param imageBitDepth Image Bit Depth
	 */
	public void setImageBitDepth(int imageBitDepth) {
		this.imageBitDepth = imageBitDepth;
	}

	/**
	 * Get the parent object.<br><br>
	 *
	 * 得到parentObject<br><br>
	 *
	 * @return int parentObject
	 */
	public int getParentObject() {
		return parentObject;
	}

	/**
	 * Set the parent object.<br><br>
	 *
	 * 设置parentObject<br><br>
	 *
	 * @param parentObject Parent Object
	 */
	public void setParentObject(int parentObject) {
		this.parentObject = parentObject;
	}

	/**
	 * Get the association type.<br><br>
	 *
	 * 得到AssociationType<br><br>
	 *
	 * @return int AssociationType
	 */
	public int getAssociationType() {
		return associationType;
	}

	/**
	 * Set the association type.<br><br>
	 *
	 * 设置AssociationType<br><br>
	 *
	 * @param associationType AssociationType
	 */
	public void setAssociationType(int associationType) {
		this.associationType = associationType;
	}

	/**
	 * Get the association desc.<br><br>
	 *
	 * 得到AssociationDesc<br><br>
	 *
	 * @return int AssociationDesc
	 */
	public int getAssociationDesc() {
		return associationDesc;
	}

	/**
	 * Set the association desc.<br><br>
	 *
	 * 设置AssociationDesc<br><br>
	 *
	 * @param associationDesc AssociationDesc
	 */
	public void setAssociationDesc(int associationDesc) {
		this.associationDesc = associationDesc;
	}

	/**
	 * Get the sequence number.<br><br>
	 *
	 * 得到SequenceNumber<br><br>
	 *
	 * @return int SequenceNumber
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Set the sequence number.<br><br>
	 *
	 * 设置SequenceNumber<br><br>
	 *
	 * @param sequenceNumber SequenceNumber
	 */
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Get the filename.<br><br>
	 *
	 * 得到Filename<br><br>
	 *
	 * @return String Filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Set the filename.<br><br>
	 *
	 * 设置Filename<br><br>
	 *
	 * @param filename Filename
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Get the capture date.<br><br>
	 *
	 * 得到CaptureDate<br><br>
	 *
	 * @return String Capture Date
	 */
	public String getCaptureDate() {
		return captureDate;
	}

	/**
	 * Set the capture date.<br><br>
	 *
	 * 设置CaptureDate<br><br>
	 *
	 * @param captureDate CaptureDate
	 */
	public void setCaptureDate(String captureDate) {
		this.captureDate = captureDate;
	}

	/**
	 * Get the modification date.<br><br>
	 *
	 * 得到ModificationDate<br><br>
	 *
	 * @return String ModificationDate
	 */
	public String getModificationDate() {
		return modificationDate;
	}

	/**
	 * Set the modification date.<br><br>
	 *
	 * 设置ModificationDate<br><br>
	 *
	 * @param modificationDate ModificationDate
	 */
	public void setModificationDate(String modificationDate) {
		this.modificationDate = modificationDate;
	}

	/**
	 * Get the keywords.<br><br>
	 *
	 * 得到Keywords<br><br>
	 *
	 * @return String keywords
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * Set the keywords.<br><br>
	 *
	 * 设置Keywords<br><br>
	 *
	 * @param keywords Keywords
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * Get the objectHandle.<br><br>
	 *
	 * 得到objectHandle<br><br>
	 *
	 * @return int objectHandle
	 */
	public int getObjectHandle() {
		// This returns 0 for any instance from either constructor until setObjectHandle has run,
		// since neither passes a handle to init.
		return objectHandle;
	}

	/**
	 * Set the object handle.<br><br>
	 *
	 * 设置objectHandle<br><br>
	 *
	 * @param objectHandle Object Handle
	 */
	public void setObjectHandle(int objectHandle) {
		// This is the only way objectHandle gets a value in this class.
		this.objectHandle = objectHandle;
	}

	/**
	 * Get the app thumb file name.<br><br>
	 *
	 * 得到AppThumbFileName<br><br>
	 *
	 * @return String App Thumb File Name
	 */
	public String getAppThumbFileName() {
		return appThumbFileName;
	}

	/**
	 * Set the app thumb file name.<br><br>
	 *
	 * 设置AppThumbFileName<br><br>
	 *
	 * @param appThumbFileName App Thumb File Name
	 */
	public void setAppThumbFileName(String appThumbFileName) {
		this.appThumbFileName = appThumbFileName;
	}

	/**
	 * Get the camera thumb file name.<br><br>
	 *
	 * 得到cameraThumbFileName<br><br>
	 *
	 * @return String Camera Thumb File Name
	 */
	public String getCameraThumbFileName() {
		return cameraThumbFileName;
	}

	/**
	 * Set the camera thumb file name.<br><br>
	 *
	 * 设置cameraThumbFileName<br><br>
	 *
	 * @param cameraThumbFileName Camera Thumb File Name
	 */
	public void setCameraThumbFileName(String cameraThumbFileName) {
		this.cameraThumbFileName = cameraThumbFileName;
	}

	/**
	 * Get the image file name.<br><br>
	 *
	 * 得到imageFileName<br><br>
	 *
	 * @return String Image File Name
	 */
	public String getImageFileName() {
		return imageFileName;
	}

	/**
	 * Set the image file name.<br><br>
	 *
	 * 设置ImageFileName<br><br>
	 *
	 * @param imageFileName Image File Name
	 */
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}
}
