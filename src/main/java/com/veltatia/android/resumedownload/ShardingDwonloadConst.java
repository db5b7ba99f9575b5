package com.veltatia.android.resumedownload;

import android.os.Environment;

/**
 * 下载中要用到的常量定义
 *
 */
public class ShardingDwonloadConst {
	/** 
	 * 下载缓冲字节数 
	 */
	public static final int DOWNLOAD_BUFF_LENGTH = 8192;
	
	/** 
	 * Http连接连接超时（单位毫秒） 
	 */
	public static final int CONNECT_TIMEOUT = 30000;
	
	/** 
	 * Http连接读取超时（单位毫秒） 
	 */
	public static final int READ_TIMEOUT = 60000;
	
	/** 
	 * 下载进度通知的间隔时间（单位毫秒），在无异常下载时大约每隔一段时间通知一次进度（30秒）
	 */
	public static final long RECORD_DOWNLOAD_POINT_INTERVAL = 30000L;
	
	/** 
	 * 下载出错的重试间隔时间（单位毫秒），在出错的情况（网络错误等）下不会中断下载，而是隔一段时间再次下载（10秒）
	 */
	public static final long DOWNLOADING_ERROR_RETRY_INTERVAL = 10000L;
	
	/** 
	 * 文件大小最大不超过1GB，否则会停止下载
	 */
	public static final long FILE_MAXIMUM_LENGTH = 1024 * 1024 * 1024L;
	
	/** 
	 * 下载暂存文件的默认路径，使用机器外部存储的根路径
	 */
	public static final String FILE_DOWNLOAD_DEFAULT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
}
