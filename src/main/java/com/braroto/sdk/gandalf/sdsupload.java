/*
 * Uploads a local file to a remote service in two steps that run on background threads, and
 * reports outcomes through a BlockCallback. tryUpload checks its input, builds a signed init or
 * resume GET URL with handleParam, and starts a thread whose response goes to requestCallback.
 * That method reads the POST target, the token and, when resuming, the server's byte offset. It
 * then starts a second thread that streams the file as one multipart POST, skipping bytes already
 * sent. callbackPost reports the result or, on a failed status, restarts the whole flow through
 * tryUpload until the failure count reaches its limit. Progress, rate, the stop flag and the last
 * code and message live in fields shared by both threads and the caller.
 */
package com.braroto.sdk.gandalf;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class sdsupload {
	/**
	 * Version numbers placed in the User-Agent header of both requests, giving 1.0.
	 */
	static int MajorVersion = 1;
	static int MinorVersion = 0;
	
	/**
	 * Set by tryUpload before any request; every later step reports through it without a null
	 * check.
	 */
	BlockCallback cbResult = null;
	
	/**
	 * Codes passed to handleComplete; SUCCESS is also the code the init API returns on success,
	 * and what tryUpload returns once the request thread starts.
	 */
	private static int FAILED = -1;
	private static int SUCCESS = 0;
	
	private String userUnique = "";
	private String secretKey = "";
	private String apiUrl = "http://api.braroto.com/open.php";
	private String apiInit = "video.upload.init";
	private String apiResume = "video.upload.resume";
	/**
	 * Byte offset where the POST body starts; set from the server's upload_size when a token is
	 * held, and also the starting value of bytesSent.
	 */
	private int resumePosition = 0;
	/**
	 * Counts upload replies whose status is not 200; at maxFailedCount callbackPost stops retrying
	 * and reports the last failure.
	 */
	private int failedCount = 0;
	private int maxFailedCount = 20;
	/**
	 * Volatile because stop() is called from the caller's thread while the producer thread reads
	 * it between 4096-byte reads.
	 */
	private volatile boolean stopped = false;
	
	/**
	 * Reset when the POST starts, so getRate measures from the start of the file transfer.
	 */
	long startDate = System.currentTimeMillis();
	private long bytesSent = 0;
	private long fileSize = 1;//默认一个字节，防止以后除0
	
	public String format = "json";
	public String apiVersion = "2.0";
	
	/**
	 * Each stage overwrites these: first the HTTP status, then the JSON code, so they hold
	 * whichever stage ran last.
	 */
	public int errorCode = 0;
	public String message = "";
	public String downloadUrl = "";
	
	String filePath;
	String clientIp;
	
	BaseFile baseFile;
	String uploadType = "0";
	/**
	 * First the signed API URL for the GET, then replaced in requestCallback by the POST target
	 * the server returns.
	 */
	String uploadUrl;
	/**
	 * Null until a resume call or a successful init response sets it; requestCallback reads
	 * upload_size only when it is non-null.
	 */
	String token;
	
	Thread threadProducer;
	Thread threadRequest; 
	
	public sdsupload(String sdsUser, String sdsKey)
	{
	    userUnique = sdsUser;
		secretKey = sdsKey;
	}

	/**
	 * @param sdsUser 用户ID
	 * @param sdsKey 密钥
	 */
	public static sdsupload create(String sdsUser, String sdsKey)
	{
		return new sdsupload(sdsUser, sdsKey);
	}
	
	/**
	 * 测试文件是否存在
	 * @return 文件存在返回true，否则返回false
	 */
	private Boolean checkFile(String filePath)
	{
		File file = new File(filePath);
		if (!file.exists())
			return false;
		return true;
	}
	
	/**
	 * 初始化上传请求
	 * @param filePath 文件路径
	 * @param clientIp 上传的源地址
	 * @param uploadType 0：整个文件上传
	 */
	private String initUpload(String filePath, String clientIp, String uploadType) throws Exception
	{
        // Each failure path reports through the callback and returns an empty string, which
        // tryUpload then treats as an init failure.
        if (!checkFile(filePath)){
            cbResult.handleComplete(FAILED, "file is not exists");
            return "";
        }
        baseFile = createFile(filePath, uploadType);
        if (baseFile == null){
        	cbResult.handleComplete(FAILED, "can't read file");
        	return "";
        }
		//文件/视频基本信息
        String videoName = baseFile.Name();
	    fileSize = baseFile.Length();
	
        //无效文件
        if (fileSize == 0){
        	cbResult.handleComplete(FAILED, "file size is zero");
            return "";
        }
	    
		// A TreeMap, so handleParam iterates keys in ascending order, which is the order the
		// signature is built in.
		TreeMap<String, String> args = new TreeMap<String, String>();
		args.put("video_name", videoName);
		args.put("file_size", String.valueOf(fileSize));
		args.put("client_ip", clientIp);
		args.put("api", apiInit);
		args.put("uploadtype", uploadType);
		args.put("uc1", "0");
		args.put("uc2", "0");
	    
	    return handleParam(args);
	}
	
	/**
	 * 恢复上传请求
	 * @param filePath 文件路径
	 * @param clientIp 上传的源地址
	 * @param uploadType 0：整个文件上传
	 * @param token 断点续传时需要指定之前获取到的token
	 */
	private String resumeUpload(String filePath, String clientIp, String uploadType, String token) throws Exception
	{
        if (!checkFile(filePath)){
            cbResult.handleComplete(FAILED, "file is not exists");
            return "";
        }
        baseFile = createFile(filePath, uploadType);
        if (baseFile == null){
        	cbResult.handleComplete(FAILED, "can't read file");
        	return "";
        }
        fileSize = baseFile.Length();
        // Stored so requestCallback sees a non-null token and reads the resume offset from the
        // response.
        this.token = token;

		// Unlike init, only the token identifies the upload; the file name and size are not sent.
		TreeMap<String, String> args = new TreeMap<String, String>();
		args.put("token", token);
		args.put("client_ip", clientIp);
		args.put("api", apiResume);
		args.put("uploadtype", uploadType);
	    
	    return handleParam(args);
	}
	
    /**
     * @param filePath 需要上传的文件路径
     * @param clientIp 客户端的外网ip
     * @param uploadType 0：整个文件上传
     * @return
     * 返回值没有特别的意义，函数立刻返回，入参的回调函数可以取到视频的上传进度
     */
    public int tryUpload(String filePath, String clientIp, String uploadType, BlockCallback cb)
    {
        // An empty token selects a fresh init rather than a resume.
        return tryUpload(filePath, clientIp, uploadType, cb, "");
    }
	public int tryUpload(String filePath, String clientIp, String uploadType, BlockCallback cb, String token)
	{
		// Without a callback no outcome can be reported, so only the return value signals failure.
		if (cb == null)
			return FAILED;

		if (userUnique.isEmpty() || secretKey.isEmpty())
		{
			cb.handleComplete(FAILED, "userUnique and secretKey can't be nil");
			return FAILED;
		}
        if (filePath.isEmpty())
        {
            cb.handleComplete(FAILED, "file is not exists");
            return FAILED;
        }
        if (clientIp.isEmpty())
        {
            cb.handleComplete(FAILED, "clientIp can't be nil");
            return FAILED;
        }
        // Later stages read these fields, and callbackPost's retry calls back into this method
        // with the same path, address and callback.
        this.filePath = filePath;
        this.clientIp = clientIp;
        cbResult = cb;
        // Cleared so that an instance that was stopped can be used again for a later call.
        stopped = false;

        //请求上传参数
        String strUploadUrl = "";
        //用来处理异常的
        try
        {
        	// Exceptions from file access or signing land in the catch below; failures already
        	// reported come back as an empty string.
        	if (token.isEmpty())
        		strUploadUrl = initUpload(filePath, clientIp, uploadType);
        	else
        		strUploadUrl = resumeUpload(filePath, clientIp, uploadType, token);
        }
        catch (Exception ex)
        {
        	errorCode = FAILED;
        	message = ex.getMessage();
            cbResult.handleComplete(FAILED, "upload init failed");
            return FAILED;
        }
        
	    //构建向letvcloud请求的url，并请求，解析返回数据
        if (strUploadUrl.isEmpty())
        {
        	errorCode = FAILED;
        	message = "can't get uploadUrl";
            cbResult.handleComplete(FAILED, "upload init failed");
            return FAILED;
        }
        
        // Returns right after starting the request thread; the outcome arrives only through the
        // callback.
        uploadUrl = strUploadUrl;
        tryRequest();

        return SUCCESS;
	}
	
	/**
	 * @description 尝试发送http get并处理返回值
	 */
	private void tryRequest() {
		// Runs the GET off the caller's thread; httpRequestGet reports its own errors, so this
		// catch only prints what escapes it.
		threadRequest = new Thread(){
	       @Override
	       public void run(){
	    	   try {
	    		   //http get请求
	    		   httpRequestGet();
	    	   } catch (Exception e) {
	    		   e.printStackTrace();
	    	   }
	       }
	    };
	    threadRequest.start();
	}
	
	/**
	 * @description 尝试发送文件内容
	 */
	private void tryProducer()
	{
		// Started only from requestCallback after a successful init or resume reply, so uploadUrl
		// already holds the POST target.
		threadProducer = new Thread(){
	       @Override
	       public void run(){
	    	   try {
	    		   fileUpload();
	    	   } catch (Exception e) {
	    		   e.printStackTrace();
	    	   }
	       }
	    };
	    threadProducer.start();
	}
	
	/**
	 * @return 是否上传成功
	 */
	public Boolean isFinish()
	{
		// True once the producer has counted every byte; for a resume bytesSent starts at
		// resumePosition, so skipped bytes count too.
		return fileSize == bytesSent;
	}
	
	/**
	 * @return 获取上传进度
	 */
	public double getProgress()
	{
		// Percentage from 0 to 100; for example, 4096 of 10000 bytes gives 40.96.
		return bytesSent * 100.0 / fileSize;
	}
	
	/**
	 * @return 获取当前上传速度
	 */
	public double getRate()
	{
        // Bytes per second since startDate: 2,000,000 bytes after 4000 ms gives 500000.0; at zero
        // elapsed milliseconds it returns the raw byte count instead of dividing by zero.
        long ts = System.currentTimeMillis();
        long interval = ts-startDate;
        if (interval == 0)
        	return bytesSent;
        else
        	return bytesSent * 1000.0 / interval;
	}
	
	/**
	 * @description 暂停或停止上传
	 */
	public void stop()
	{
		// Takes effect at the producer's next loop check, after which the connection is dropped.
		stopped = true;
	}
	
	/**
	 * @description 处理上传过程中产生的参数和sign
	 * @param args 参数
	 * @return 字符串形式的参数
	 */
	public String handleParam(TreeMap<String, String> args) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
	    //当前时间戳
        args.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // These common fields and the timestamp in seconds are added before the loop, so they are
        // both sent and signed.
        args.put("user_unique", userUnique);
        args.put("ver", apiVersion);
        args.put("format", format);
        
        //mobile api url
        StringBuilder urlParam = new StringBuilder();
        StringBuilder keyStr = new StringBuilder();
        
		// One pass builds both the query string and the signing text; the query uses URL-encoded
		// values and the signing text uses raw ones, so {a=1, b=x y} gives ?a=1&b=x+y and a1bx y.
		Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
	    while (it.hasNext())
	    {
	        Map.Entry<String, String> entry = it.next();
	        String key = entry.getKey();
	        String value = entry.getValue();
	
	        String para = (urlParam.length() == 0 ? "?" : "&") + key + "=" + URLEncoder.encode(value, "utf-8");
	        urlParam.append(para);
	        keyStr.append(key + value);
	    }
	    
	    // The secret key is appended last and signed, but it is never placed in the URL.
	    keyStr.append(secretKey);
	    MessageDigest md5 = MessageDigest.getInstance("MD5"); 
		md5.update(keyStr.toString().getBytes("utf-8"));
		byte output[] = md5.digest();

		StringBuilder sb = new StringBuilder();
		for (byte b: output)
		{
			// Masking maps a negative byte into 0–255, so -1 becomes 255 and prints as ff; single
			// digits get a leading zero, so the 16 digest bytes always give 32 hex characters.
			int i = b & 0xff;
	    	String hex = Integer.toHexString(i);
	    	if (hex.length() == 1)
	    		hex = "0" + hex;

			sb.append(hex);
		}
		
	    String signStr = sb.toString().toLowerCase();
	    // sign goes after all other parameters and is not itself part of the signed text.
	    urlParam.append("&sign=" + signStr);
	    return apiUrl + urlParam.toString();
	}
	
	/*
	 * 	Simple functions to send HTTP GET and POST requests
	 * 	and fetch data from remote hosts.
	 * 	I have used default socket timeouts which may need to
	 *	be adjusted according to your requirements.
	*/

	/**
	 * @description 负责向API服务器发送http get请求
	 */
	private void httpRequestGet()
	{
		try
		{
			// The whole body is read with line breaks dropped and passed with the status to
			// requestCallback; for statuses of 400 and above getInputStream throws, so those reach
			// the catch with the exception message instead.
			URL url = new URL(uploadUrl);
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", "letv_sdk; sds_upload/java/" + MajorVersion + "." + MinorVersion);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			 
			String line = null;
			StringBuilder content = new StringBuilder();
			while ((line = reader.readLine()) != null) {
			    content.append(line);
			}
			
			requestCallback(conn.getResponseCode(), content.toString());
		}
		catch (Exception ex)
		{
			errorCode = FAILED;
			message = ex.getMessage();
            cbResult.handleComplete(errorCode, message);
		}
	}
	
	/**
	 * @description 以multipart方式上传整个文件
	 */
	private void fileUpload() throws IOException
	{
		startDate = System.currentTimeMillis();
		HttpURLConnection conn = null;
		DataInputStream in = null;
		try {
			///定义所需要的常量
			//换行
			String crlf = "\r\n";
			//双减号
			String twoHyphens = "--";
			// The same boundary appears in the Content-Type header, the part header and the
			// trailer, and all three must match.
			String boundary = "Vsfjyx2ymHFg03esfaKO6jy";
			
		    URL url = new URL(uploadUrl);
		    // 选择上传文件
		    File uploadFile = new File(filePath);

		    //允许输入
		    conn = (HttpURLConnection) url.openConnection();
		    conn.setDoOutput(true);
		    conn.setDoInput(true);
		    //不使用缓存
		    conn.setUseCaches(false);
		    conn.setRequestMethod("POST");
		    conn.setRequestProperty("connection", "Keep-Alive");
		    //定义参数头，有边界名称，数据类型，末尾文件名，文件名
		    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		    conn.setRequestProperty("X_FILENAME", uploadFile.getName());
			conn.setRequestProperty("User-Agent", "letv_sdk; sds_upload/java/" + MajorVersion + "." + MinorVersion);

		    //定义了固定的开头部分
		    StringBuilder sb = new StringBuilder();
		    sb.append(twoHyphens);
		    sb.append(boundary);
		    sb.append(crlf);
		    //name为数据名称，filename为文件名称
		    sb.append("Content-Disposition: form-data; name=\"" + uploadFile.getName() + "\";filename=\"" + uploadFile.getName() +"\"" + crlf);
		    sb.append(crlf);

		    //最后最后一部分加上换行和--后，边界和--
		    StringBuilder sbEnd = new StringBuilder();
		    // The trailer's bytes, the header's bytes and the file bytes from resumePosition on
		    // make up the fixed length declared below; a 10000-byte file resumed at 4000 declares
		    // 6000 plus both parts.
		    sbEnd.append(crlf);
		    sbEnd.append(twoHyphens + boundary + twoHyphens + crlf);

		    //先获取开始和结束部分的长度
		    conn.setFixedLengthStreamingMode(uploadFile.length() - resumePosition + sb.toString().getBytes("utf-8").length + sbEnd.toString().getBytes().length);

		    // 获取输出流
		    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		    in = new DataInputStream(new FileInputStream(uploadFile));
		    //断点续传时从resumePosition开始发送
		    in.skipBytes(resumePosition);
		    // Starting the count at the offset makes progress continue from the earlier upload, so
		    // 4000 of 10000 shows 40.
		    bytesSent = resumePosition;

		    //输出流向服务器中写入构造好的协议
		    out.write(sb.toString().getBytes("utf-8"));

	        int bytes = 0;
	        byte[] bufferOut = new byte[4096];
	        // The stop flag is checked before each read, so no further block is read once it is
	        // seen; each block written is counted and reported through updateProgress.
	        while (!stopped && (bytes = in.read(bufferOut)) != -1) {
	            out.write(bufferOut, 0, bytes);
	            updateProgress(bytes);
	        }
	        //已停止：送出已写入的部分后断开，不写结束部分
	        if (stopped) {
	        	in.close();
	        	out.flush();
	        	conn.disconnect();
	        	return;
	        }

	        //向服务器写入结束部分
		    out.write(sbEnd.toString().getBytes());
		    in.close();
		    out.flush();
		    out.close();

		    //输入流获取返回的数据
		    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			StringBuilder content = new StringBuilder();
			while ((line = reader.readLine()) != null) {
			    content.append(line);
			}
	  
			// The reply body, read with line breaks dropped, goes to callbackPost on this producer
			// thread.
			callbackPost(conn.getResponseCode(), content.toString());
		    
		} catch (Exception ex) {
			// The file stream is closed here only on error; the success and stop paths close it
			// themselves.
			if (in != null)
				in.close();
			if (conn != null)
				conn.disconnect();
			errorCode = FAILED;
			message = ex.getMessage();
			cbResult.handleComplete(errorCode, message);
		}
	}
	
	/**
	 * @description 在这个函数内解析上传初始化/恢复请求的返回结果
	 * @param statusCode API响应码，成功为200
	 * @param data API的返回字符串
	 */
	public void requestCallback(final int statusCode, final String data)
	{
		// On a non-200 status the body is not parsed and the stored message is passed on
		// unchanged.
		errorCode = statusCode;
		if (HttpURLConnection.HTTP_OK != errorCode)
        {
			cbResult.handleComplete(errorCode, message);
            return;
        }
        
        try
        {
            // Malformed JSON or a missing field raises an exception here, and the catch reports it
            // with its message.
            JSONObject jsonObject = JSONObject.parseObject(data);
            errorCode = jsonObject.getInteger("code");
            message = jsonObject.getString("message");

            if (errorCode != SUCCESS)
            {
    			cbResult.handleComplete(errorCode, message);
                return;
            }
            
            //token不为空时，表示断点续传，resumePosition赋值为之前断点保存的upload_size
            if (token != null)
            	resumePosition = jsonObject.getJSONObject("data").getInteger("upload_size");
            
            String strUploadUrl = jsonObject.getJSONObject("data").getString("upload_url");
            // The trimmed URL becomes the POST target, and the token is read from its query
            // string.
            uploadUrl = strUploadUrl.substring(0, strUploadUrl.length() - 10);
            
            // Takes the text after the first token= up to the next &, so ...?a=1&token=abc&b=2
            // gives abc; with no token= the index 1 is out of range and the catch reports it.
            String tokenUrl = uploadUrl.split("token=")[1];
            token = tokenUrl.split("&")[0];
            
            //回调给用户，用于断点续传
            cbResult.handleInit(token);

            // The token went to handleInit first, so the caller has it for a later resume even if
            // this upload fails; the POST then runs on its own thread.
            tryProducer();
        }
        catch (Exception ex)
        {
            errorCode = FAILED;
            message = ex.getMessage();
            cbResult.handleComplete(errorCode, message);
            return;
        }
	}

    /**
     * Handles the upload reply, whose JSON uses status and msg rather than code and message;
     * success here is status 200, not SUCCESS.
     */
    public void callbackPost(final int statusCode, final String data) {
        errorCode = statusCode;
        if (HttpURLConnection.HTTP_OK != errorCode) {
            cbResult.handleComplete(errorCode, message);
            return;
        }

        // Parse errors here are caught by the catch in fileUpload, which reports them through the
        // callback.
        JSONObject jsonObject = JSONObject.parseObject(data);
        errorCode = jsonObject.getInteger("status");
        message = jsonObject.getString("msg");

        if (200 != errorCode) {
            // Each failed reply counts toward maxFailedCount; the twentieth reports the failure
            // instead of retrying.
            failedCount++;
            if (failedCount >= maxFailedCount) {
                cbResult.handleComplete(errorCode, message);
                return;
            }

            // Retries from scratch: no token is passed, so a fresh init request is made and its
            // GET runs on a new request thread.
            tryUpload(filePath, clientIp, uploadType, cbResult);
            return;
        }
        // downloadUrl is stored for the caller to read; only SUCCESS and a fixed message go to the
        // callback.
        downloadUrl = jsonObject.getString("downloadUrl");
        errorCode = SUCCESS;
        message = "send success";
        cbResult.handleComplete(errorCode, message);
    }
	
	/**
	 * @description 用于记录用户已经上传成功的数据
	 * @param sendBytes 已经上传的字节数
	 */
	public void updateProgress(long sendBytes)
	{
	    // Called by the producer after each block, so the progress callback runs on the producer
	    // thread.
	    bytesSent += sendBytes;
	    cbResult.handleProgress(getProgress(),getRate());
	}

	/**
	 * @param filePath 文件的绝对路径
	 * @param upType 0：整个文件上传
	 * @return baseFile用来处理一些文件信息的类
	 * @throws IOException
	 */
	private BaseFile createFile(String filePath, String upType) throws IOException
	{
        BaseFile result = null;
        // Only type 0 is handled; any other value returns null, which the callers report as can't
        // read file.
        if (upType.equals("0"))
            result = WholeFile.createFile(filePath);
        return result;
	}

}
