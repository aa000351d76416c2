package cn.jalnevo.entity;

import android.util.Log;

import cn.jalnevo.ThetaApplicationException;

/**
 * Firm version class.<br><br>
 *
 * 固件版本的类<br><br>
 *
 */
public class FirmVersion {

	private static final String FIRMVERSION_0121 = "01.21";
	private static final String FIRMVERSION_0131 = "01.31";
	private static final String MODEL_M15 = "RICOH THETA m15";

	private static final int FIRMVERSION_BLOCK_COUNT = 2;
	private static final String FIRMVERSION_SEPARATOR = "\\.";

	private String model;
	private String firmVersion;

	/**
	 * Constructor.<br><br>
	 *
	 * 构造函数。<br><br>
	 *
	 * @param model model model
	 * @param firmVersion firmVersion firmVersion
	 */
	public FirmVersion(String model, String firmVersion) {
		this.model = model;
		this.firmVersion = firmVersion;
	}

	/**
	 * Judge whether can set shooting parameters.<br><br>
	 *
	 * 判断是否能进行拍摄参数设置。<br><br>
	 *
	 * @return true if can set， false otherwise 如果可以设置返回true，否则false
	 * @throws ThetaApplicationException
	 */
	public boolean canSetCaptureSettings() throws ThetaApplicationException {
		// This is true for firmware 01.21 and later, such as "01.21" or "02.00", and false for
		// "01.20".
		return !isFirmUnder(FIRMVERSION_0121);
	}

	/**
	 * Judge whether can change the wifi password.<br><br>
	 *
	 * 判断是否可以修改Wi-Fi密码。<br><br>
	 *
	 * @return true if can change， false otherwise 如果可以返回true，否则false
	 * @throws ThetaApplicationException
	 */
	public boolean canChangeWifiPassword()
			throws ThetaApplicationException {
		// The m15 model passes regardless of version. For it, isFirmUnder is never reached, so a
		// malformed firmVersion does not throw.
		return MODEL_M15.equals(this.model) ? true
				: !isFirmUnder(FIRMVERSION_0131);
	}

	/**
	 * Judge whether the firmware is below the version.<br><br>
	 *
	 * 判断固件是否在所指定版本以下。<br><br>
	 *
	 * @param comparedFirmVersion comparedFirmVersion firmware version for compare 进行比较的固件版本
	 * @return true if the firmware is below the version， false otherwise 固件在比较版本以下返回true，否则false
	 * @throws ThetaApplicationException
	 */
	private boolean isFirmUnder(String comparedFirmVersion)
			throws ThetaApplicationException {
		boolean result = false;
		// split takes a regular expression, hence the escaped dot. An unescaped "." would match
		// every character and leave no blocks. A null firmVersion throws NullPointerException
		// here.
		String[] firmVersionValues = this.firmVersion.split(FIRMVERSION_SEPARATOR);
		String[] comparedFirmVersionValues = comparedFirmVersion.split(FIRMVERSION_SEPARATOR);
		// Exactly two blocks are accepted. "01.21.1" or "0121" raise ThetaApplicationException
		// instead of being compared.
		if (FIRMVERSION_BLOCK_COUNT != firmVersionValues.length
				|| FIRMVERSION_BLOCK_COUNT != comparedFirmVersionValues.length) {
			throw new ThetaApplicationException("Version format is invalid");
		}
		int firmVersionValue = 0;
		int comparedFirmVersionValue = 0;
		// The major block is compared first, then the minor, and the first unequal block decides.
		// "01.30" against "01.31": majors are equal and 31 > 30, so the result is true. "02.00"
		// against "01.31" stops at the major with false. Equal versions give false.
		for (int i = 0; i < FIRMVERSION_BLOCK_COUNT; i++) {
			try {
				// Leading zeros are harmless, since "01" parses to 1. A non-numeric block is
				// rethrown as ThetaApplicationException.
				firmVersionValue = Integer.parseInt(firmVersionValues[i]);
				comparedFirmVersionValue = Integer.parseInt(comparedFirmVersionValues[i]);
			} catch (NumberFormatException e) {
				Log.e("FirmVersion", "Failed to parse firmverion.", e);
				throw new ThetaApplicationException(e);
			}
			if (firmVersionValue == comparedFirmVersionValue) {
				continue;
			} else if (comparedFirmVersionValue > firmVersionValue) {
				result = true;
			}
			break;
		}
		return result;
	}
}
