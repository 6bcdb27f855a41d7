/*
 * The caller sets the fields through the setters and then calls start(). The thread opens an
 * HttpURLConnection. For POST it writes the ad placement and the app's package as a URL-encoded
 * form, then reads the body as UTF-8 from the input or the error stream and fills the caller's
 * Message. Any exception, including one from the parser, becomes what 0 with the exception's text.
 * The Message is sent exactly once, after the connection is closed, so the receiving handler runs
 * only after all network work has ended.
 */
package com.velviria.common.network.request;

import android.content.Context;
import android.os.Message;

import com.velviria.common.MzLog;
import com.velviria.common.network.parser.ParserNTCommon;
import com.velviria.man.data.AdData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one request to the ad server on its own thread and hands the answer on in msg: what is
 * the HTTP status (0 when no answer came), obj the parser's result for 200, else the answer's or
 * the error's text.
 */
public class RequestNTCommon extends Thread {
	private Context context;
	/**
	 * Any other method sends no form body, so adData and context are not read at all.
	 */
	private String method = "POST";
	private AdData adData;
	private Message msg;
	private String url;
	private ParserNTCommon parser;

	public void setContext(Context context){ this.context = context; }
	public void setMethod(String method){ this.method = method; }
	public void setAdData(AdData adData){ this.adData = adData; }
	public void setMsg(Message msg){ this.msg = msg; }
	public void setUrl(String url){ this.url = url; }
	public void setParser(ParserNTCommon parser){ this.parser = parser; }

	@Override
	public void run(){
		HttpURLConnection con = null;
		try{
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(method);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			if("POST".equals(method)){
				byte[] body = form().getBytes("UTF-8");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try(OutputStream out = con.getOutputStream()){
					out.write(body);
				}
			}
			int status = con.getResponseCode();
			// Statuses of 400 and above carry their body on the error stream, and getInputStream
			// would throw for them.
			String answer = read(status >= 400 ? con.getErrorStream() : con.getInputStream());
			msg.what = status;
			// Only a 200 answer goes through the parser; any other status hands on the raw text,
			// which is empty when the answer had no body.
			msg.obj = status == 200 ? parser.parse(answer) : answer;
		}catch(Exception e){
			MzLog.e("RequestNTCommon " + url + " : " + e);
			msg.what = 0;
			msg.obj = e.toString();
		}finally{
			if(con!=null){
				con.disconnect();
			}
		}
		msg.sendToTarget();
	}

	private String form() throws Exception {
		String[][] fields = {
				{"id", adData.getId()},
				{"publisher", String.valueOf(adData.getPublisher())},
				{"media", String.valueOf(adData.getMedia())},
				{"section", String.valueOf(adData.getSection())},
				{"apimodule", adData.getApiModule()},
				{"apimode", adData.getApiMode()},
				{"popup", adData.isPopup()},
				{"pkg", context.getPackageName()}};
		StringBuilder sb = new StringBuilder();
		for(String[] field : fields){
			if(sb.length() > 0){
				sb.append('&');
			}
			// A null value is sent as an empty field, so a missing id goes out as "id=" rather
			// than the word null.
			sb.append(field[0]).append('=').append(URLEncoder.encode(field[1] == null ? "" : field[1], "UTF-8"));
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws Exception {
		if(in==null){
			return "";
		}
		try(InputStream stream = in){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for(int n; (n = stream.read(buf)) > 0; ){
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
