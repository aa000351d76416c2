package cn.galvitro.lib.eventlistener;

/**
 * Filled by ThetaConnector.request: onStart gets the Content-Length, chunks arrive as fresh
 * copies, then at most one ending callback.
 */
public abstract class DataReceivingListener {

	/**
	 * 数据开始接收
	 * 
	 * @param totalSize
	 *            总数据大小
	 */
	public abstract void onStart(long totalSize);

	/**
	 * 数据接收中
	 * 
	 * @param data
	 *            接收的数据
	 */
	public abstract void onDataReceive(byte[] data);

	/**
	 * 数据接收完成
	 */
	public abstract void onComplete();

	/**
	 * 已取消
	 */
	public abstract void onCancelled();

	/**
	 * 数据接收出现异常时调用此方法
	 * 
	 * @param e
	 *            异常
	 */
	public abstract void onException(Exception e);

}
