/*
 * Callback contract for live preview: raw frame bytes, errors with a code, and capture mode
 * changes.
 */
package cn.galvitro.lib.eventlistener;

import java.util.EventListener;

public interface PreviewEventListener extends EventListener {

	public void onGetFrameData(byte[] data);

	public void onError(String code, Exception e);

	public void onCaptureModeChange(String captureMode);

}
