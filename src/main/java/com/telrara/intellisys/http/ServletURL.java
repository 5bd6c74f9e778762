/*
 * Endpoint URLs are built once at class load, so reassigning BASE_URL later leaves the other
 * fields unchanged.
 */
package com.telrara.intellisys.http;

public class ServletURL {
	
	public static String BASE_URL = "https://mobile.apphost.example/BTAnalytics/";
	public static String UPLOAD_URL = BASE_URL +"ReceiveFileServlet";
	public static String POST_FILE_REQUEST_URL = BASE_URL + "BTWebLoader";
	public static String DOWNLOAD_URL = BASE_URL + "Industry";
	public static String TOTAL_RECORD_REQUEST_URL = BASE_URL + "trigerExport";
	public static String Prdeict_URL=BASE_URL+"predict";
}
