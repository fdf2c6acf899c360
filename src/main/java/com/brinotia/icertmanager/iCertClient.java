/*
 * Wraps a SOAP web service, reached through ksoap2 at a URL set by SetServiceUrl, for fetching a
 * signing certificate, verifying and saving signed data, and reading the server time. A
 * certificate reply is one string of three caret-separated parts: the DN, a base64 certificate and
 * a base64 private key. The two key parts are decoded into signCert.der and signPri.key inside a
 * per-DN directory under external storage, and the DN is then reported to OnCertResultCb.
 * GetCertification and the other String-returning calls block the caller. GetCert and VerifySign
 * start worker threads instead; CertThread passes its reply to mHandler, which writes the files on
 * the handler's thread.
 */
package com.brinotia.icertmanager;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance keeps its own service URL, callbacks and last DN, so a URL set on one client does
 * not apply to another.
 */
public class iCertClient {

	private static String TAG = "ClientActivity";
	
	/**
	 * Holds the DN from the most recent certificate reply; both mHandler and GetCertification
	 * overwrite it.
	 */
	public String gCertDN = "";
	/**
	 * Static, so one code and one message are shared by every client instance; errorcode() joins
	 * the two.
	 */
	public static String errorcode = "";
	public static String errormsg = "";
	
	/**
	 * Each GetCert or VerifySign call replaces this reference with a new thread; earlier threads
	 * keep running.
	 */
	private CertThread cThread = null;
	private Verify verify = null;
	/**
	 * Each SOAP action is the namespace plus the method name, and each request passes the action
	 * that matches the method it builds.
	 */
	private String SOAP_ACTION="http://tempuri.org/GetCertificate";
	private String SOAP_ACTION2="http://tempuri.org/VerifySignData";
	private String SOAP_ACTION3="http://tempuri.org/GetCurrentServerTime";
	private String SOAP_ACTION4="http://tempuri.org/SaveSignData";
	private String NAMESPACE="http://tempuri.org/";
	private String METHOD_NAME="GetCertificate";
	private String SIGNMETHOD_NAME="VerifySignData";
	private String CURRENT_SERVER_TIME="GetCurrentServerTime";
	private String SAVE_SIGN_DATA="SaveSignData";
	/**
	 * Starts empty; every request builds a new HttpTransportSE from whatever value is here when it
	 * runs.
	 */
	private String URL = "";
	
    /**
     * Invoked after the certificate files are written; when null, that step is skipped.
     */
    public OnCertResultCb myCallback;
    public OnVerifyResultCb myCallback1;
    
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the client, so the
	 * client must be created on a thread that has one, and handleMessage runs there.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			// CertThread sends what 0 with the raw reply string in obj.
			case 0:
				
				Log.d(TAG,"Message : 0");
				
				File mFile = null;
				String sState = Environment.getExternalStorageState();
				String ReturnMsg = msg.obj.toString();
				
				// server reply: DN^base64 certificate^base64 private key
				String[] certKey = ReturnMsg.split("\\^");
				
				Log.d(TAG,String.valueOf(certKey.length));
				
				if(!sState.equals(Environment.MEDIA_MOUNTED)){
					
					mFile = Environment.getRootDirectory();
					
				}else{
					
					mFile = Environment.getExternalStorageDirectory();
					
				}
				
				gCertDN = certKey[0];
				Log.d(TAG,gCertDN);
				
				try {
					// certDir throws on a DN that escapes the base directory; that is logged here,
					// and the two saves below fail the same way.
					File file = certDir(certKey[0]);
					file.mkdirs();
					
				} catch(Exception e) {
					Log.v(TAG, " Make dir Fail Exception " + e);
				}
				
				try {
					File file = new File(certDir(certKey[0]), "signCert.der");
			        
				    // Base64.decode throws IllegalArgumentException on malformed input, which the
				    // surrounding catch logs.
				    byte data[] = Base64.decode(certKey[1], Base64.DEFAULT);
				    
				    Log.d(TAG,String.valueOf(data.length));
				    
			        file.createNewFile();
			    	// FileOutputStream truncates an existing file, so fetching the same DN again
			    	// overwrites the previous certificate, and try-with-resources closes the
			    	// stream even if write fails.
			    	try (FileOutputStream os = new FileOutputStream(file)) {
			    		os.write(data);
			    		os.flush();
			    	}
				} catch(Exception e) {
					Log.v(TAG, " Der File Save Fail Exception " + e);
				}
				
				try {
					File file = new File(certDir(certKey[0]), "signPri.key");
			        
				    byte data[] = Base64.decode(certKey[2], Base64.DEFAULT);
				    
				    Log.d(TAG,String.valueOf(data.length));
				    
			        file.createNewFile();
			    	try (FileOutputStream os = new FileOutputStream(file)) {
			    		os.write(data);
			    		os.flush();
			    	}
				} catch(Exception e) {
					Log.v(TAG, " Key File Save Fail Exception " + e);
				}
				
				// The callback fires even when the directory or file steps failed, since those
				// failures are only logged.
				if (myCallback != null) {
					
					myCallback.onCertDN(gCertDN);
					
				}
				
				break;
			}
		}
	};
	
	public void SetServiceUrl(String url) { URL = url; }
	public void SetCertCb(OnCertResultCb callback) {myCallback = callback;}
	public void SetVerifyResult(OnVerifyResultCb callback) {myCallback1 = callback;}
		
	/**
	 * Sends GetCurrentServerTime with no parameters and returns the reply text, or a fixed Korean
	 * error string if any exception is thrown.
	 */
	public String ServerTime() {
		String respone = null;
		
		SoapObject soap = new SoapObject(NAMESPACE,CURRENT_SERVER_TIME);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(soap);
		
		try {
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			Log.d(TAG,"request : "+soap);
			androidHttpTransport.debug = true;
			androidHttpTransport.call(SOAP_ACTION3, envelope);
			
			// A reply that is not a primitive makes this cast throw ClassCastException, which ends
			// in the same error string.
			SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
			Log.d(TAG,"response : "+resultsString);
			
			if (resultsString != null) {
				System.out.println(resultsString.toString());
				respone = resultsString.toString();
			} else {
				System.out.println(resultsString);
				respone = resultsString.toString();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			respone="통신오류";
		}
		
		return respone;
	}
	
	/**
	 * Does the same work as GetCert plus mHandler, but on the caller's thread: it sends the value
	 * as "id", writes the files, calls myCallback here, and returns only the DN part. It returns
	 * null on any exception, unlike the other calls.
	 */
	public String GetCertification(String wkpers){
		String respone = null;
		
		SoapObject soap = new SoapObject(NAMESPACE,METHOD_NAME);
		PropertyInfo pi = new PropertyInfo();
		
		pi.setName("id"); // 매개변수명
		pi.setValue(wkpers); // 매개변수값
		
		Log.d(TAG,"id : "+wkpers);
		
		pi.setType(String.class); 
		soap.addProperty(pi);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(soap);
		
		try {
			
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			Log.d(TAG,"request : "+soap);
			androidHttpTransport.debug = true;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			
			SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
			Log.d(TAG,"response : "+resultsString);
			
				if (resultsString != null) {
					
					Log.d(TAG,"Message : 0");
					
					File mFile = null;
					String sState = Environment.getExternalStorageState();
					String ReturnMsg = resultsString.toString();
					
					// server reply: DN^base64 certificate^base64 private key
					String[] certKey = ReturnMsg.split("\\^");
					
					Log.d(TAG,String.valueOf(certKey.length));
					
					if(!sState.equals(Environment.MEDIA_MOUNTED)){
						
						mFile = Environment.getRootDirectory();
						
					}else{
						
						mFile = Environment.getExternalStorageDirectory();
						
					}
					
					gCertDN = certKey[0];
					Log.d(TAG,gCertDN);
					
					try {
						File file = certDir(certKey[0]);
						file.mkdirs();
						
					} catch(Exception e) {
						Log.v(TAG, " Make dir Fail Exception " + e);
					}
					
					try {
						File file = new File(certDir(certKey[0]), "signCert.der");
				        
					    byte data[] = Base64.decode(certKey[1], Base64.DEFAULT);
					    
					    Log.d(TAG,String.valueOf(data.length));
					    
				        file.createNewFile();
				    	try (FileOutputStream os = new FileOutputStream(file)) {
				    		os.write(data);
				    		os.flush();
				    	}
					} catch(Exception e) {
						Log.v(TAG, " Der File Save Fail Exception " + e);
					}
					
					try {
						File file = new File(certDir(certKey[0]), "signPri.key");
				        
					    byte data[] = Base64.decode(certKey[2], Base64.DEFAULT);
					    
					    Log.d(TAG,String.valueOf(data.length));
					    
				        file.createNewFile();
				    	try (FileOutputStream os = new FileOutputStream(file)) {
				    		os.write(data);
				    		os.flush();
				    	}
					} catch(Exception e) {
						Log.v(TAG, " Key File Save Fail Exception " + e);
					}
					
					// Runs on the caller's thread, not the handler's.
					if (myCallback != null) {
						
						myCallback.onCertDN(gCertDN);
						
					}
					
					respone = certKey[0];
					
				} else {
					System.out.println(resultsString);
					respone = resultsString.toString();
				}
				
		} catch (Exception e) {
			// On failure respone stays null, so callers must check for null rather than for the
			// error string.
			e.printStackTrace();
		}
		
		return respone;
	}
	
	/**
	 * Returns at once; the result arrives only through myCallback, after mHandler writes the
	 * files, and nothing is reported if the request fails.
	 */
	public void GetCert(String wkpers) {
		
		cThread = new CertThread(wkpers);
		cThread.start();
		
	}
	
	/**
	 * Returns at once; the result is delivered to myCallback1 from the worker thread.
	 */
	public void VerifySign(String sign) {
		
		verify = new Verify(sign);
		verify.start();
		
	}
	
	/**
	 * Sends the value as "signValue" to VerifySignData and returns the server's text, or the
	 * Korean error string on any exception.
	 */
	public String VerifySignData(String sign) {
		String respone = null;
		
		SoapObject soap = new SoapObject(NAMESPACE,SIGNMETHOD_NAME);
		PropertyInfo pi = new PropertyInfo();
		
		pi.setName("signValue"); // 매개변수명
		pi.setValue(sign); // 매개변수값
		
		Log.d(TAG,"signValue : "+sign);
		
		pi.setType(String.class); 
		soap.addProperty(pi);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(soap);
		
		try {
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			Log.d(TAG,"request : "+soap);
			androidHttpTransport.debug = true;
			androidHttpTransport.call(SOAP_ACTION2, envelope);
			
			SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
			Log.d(TAG,"response : "+resultsString);
			
			if (resultsString != null) {
				System.out.println(resultsString.toString());
				respone = resultsString.toString();
			} else {
				System.out.println(resultsString);
				respone = resultsString.toString();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			respone="통신오류";
		}
		return respone;
	}
	
	/**
	 * Same request shape as VerifySignData, but it calls SaveSignData.
	 */
	public String SaveSignData(String sign) {
		String respone = null;
		
		SoapObject soap = new SoapObject(NAMESPACE,SAVE_SIGN_DATA);
		PropertyInfo pi = new PropertyInfo();
		
		pi.setName("signValue"); // 매개변수명
		pi.setValue(sign); // 매개변수값
		
		Log.d(TAG,"signValue : "+sign);
		
		pi.setType(String.class); 
		soap.addProperty(pi);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(soap);
		
		try {
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			Log.d(TAG,"request : "+soap);
			androidHttpTransport.debug = true;
			androidHttpTransport.call(SOAP_ACTION4, envelope);
			
			SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
			Log.d(TAG,"response : "+resultsString);
			
			if (resultsString != null) {
				System.out.println(resultsString.toString());
				respone = resultsString.toString();
			} else {
				System.out.println(resultsString);
				respone = resultsString.toString();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			respone="통신오류";
		}
		return respone;
	}
	
	/**
	 * Guards against DNs such as "../x": it compares canonical paths and requires the target to
	 * lie strictly inside the base, so "." is rejected too, because its canonical path equals the
	 * base without the trailing separator.
	 */
	private static File certDir(String dn) throws IOException {
		File base = new File(Environment.getExternalStorageDirectory(), "/NPKI/SignKorea/USER");
		File dir = new File(base, dn);
		if (!dir.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid certificate DN: " + dn);
		}
		return dir;
	}
	
	/**
	 * Returns the value of the first child node of the first descendant element named sTag, such
	 * as the text inside a matching tag.
	 */
	private static String getTagValue(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        Node nValue = nlList.item(0);

        return nValue.getNodeValue();
    }
	
	/**
	 * Formats the shared static pair as "code : message".
	 */
	public String errorcode() {
		
		return errorcode +" : " +errormsg ;
		
	}
	
	/**
	 * Returns false when certDir rejects the DN or no such directory exists; otherwise it returns
	 * true once DeleteDir has run, whether or not each delete succeeded.
	 */
	public boolean DeleteCertification(String dn) {
		boolean result = false;
		String path;
		try {
			path = certDir(dn).getPath() + File.separator;
		} catch (IOException e) {
			return false;
		}
		 
		File delFolder = new File(path);
		if (delFolder.isDirectory() == true) {
		    System.out.println("디렉토리가 존재합니다.");
		    DeleteDir(path);
		    result = true;
		    
		} else {
		    System.out.println("디렉토리가 없습니다. ");
		    result = false;
		}
		return result;
	}
	
	/**
	 * Deletes depth-first, because File.delete fails on a directory that still has entries; the
	 * directory itself goes last.
	 */
	void DeleteDir(String path){
		File file = new File(path);
		File[] childFileList = file.listFiles();
		for(File childFile : childFileList)
		{
		
			if(childFile.isDirectory()) {
			
				DeleteDir(childFile.getAbsolutePath()); //하위 디렉토리
			
			}
			else {
			
				childFile.delete(); //하위 파일
			
			}
		
		}
	
		file.delete(); //root 삭제
	
	} 
	
	/**
	 * Sends the id under the parameter name "wkpers", not the "id" used by GetCertification;
	 * errors are only printed and trigger no callback.
	 */
	class CertThread extends Thread{
		
		public String id = "";
		
		public CertThread (String wkpers) {
			
			id = wkpers;
			
		}
		
		public void run(){
			
			SoapObject soap = new SoapObject(NAMESPACE,METHOD_NAME);
			PropertyInfo pi = new PropertyInfo();
			
			pi.setName("wkpers"); // 매개변수명
			pi.setValue(id); // 매개변수값
			
			Log.d(TAG,"id : "+id);
			
			pi.setType(String.class); 
			soap.addProperty(pi);
			
			Log.d(TAG,"2016-03-15 greenfinch");
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			
			envelope.dotNet = true;
			envelope.setOutputSoapObject(soap);
			
			try {
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
				Log.d(TAG,"request : "+soap);
				androidHttpTransport.debug = true;
				androidHttpTransport.call(SOAP_ACTION, envelope);
				
				SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
				Log.d(TAG,"response : "+resultsString);
					if (resultsString != null) {
						// hand the reply to mHandler, which saves the certificate files
						Message msg = new Message();
						msg.what=0;
						msg.obj=resultsString.toString();
						mHandler.sendMessage(msg);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	/**
	 * Sends the value as "data" to VerifySignData, whereas VerifySignData() uses "signValue"; the
	 * result goes to myCallback1 on this worker thread, so UI work there must be posted back to
	 * the main thread.
	 */
	class Verify extends Thread{
		
		public String data = "";
		
		public Verify (String signData) {
			
			data = signData;
			
		}
		
		public void run(){
			
			SoapObject soap = new SoapObject(NAMESPACE,SIGNMETHOD_NAME);
			PropertyInfo pi = new PropertyInfo();
			
			pi.setName("data"); // 매개변수명
			pi.setValue(data); // 매개변수값
			
			Log.d(TAG,"data : "+data);
			
			pi.setType(String.class); 
			soap.addProperty(pi);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			
			envelope.dotNet = true;
			envelope.setOutputSoapObject(soap);
				
			try {
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
				Log.d(TAG,"request : "+soap);
				androidHttpTransport.debug = true;
				androidHttpTransport.call(SOAP_ACTION2, envelope);
				
				SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
				Log.d(TAG,"response : "+resultsString);
				if (resultsString != null) {
					myCallback1.VerifyResult(resultsString.toString());
					System.out.println(resultsString);
					
				} else {
					System.out.println(resultsString);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Implemented by the caller and set with SetCertCb; it receives only the DN string, never the
	 * file paths.
	 */
	public interface OnCertResultCb {
	    void onCertDN(String certDN);
	}
	
	public interface OnVerifyResultCb {
	    void VerifyResult(String result);
	}
    
}
