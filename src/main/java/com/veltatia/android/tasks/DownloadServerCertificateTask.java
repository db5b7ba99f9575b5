/*
 * Downloads server.crt in the background from the host passed as the first execute() argument, and
 * hands the stored file to registered listeners on the UI thread. doInBackground builds the URL,
 * opens the connection and saves the stream through Utils.storeFile. onPostExecute then shows a
 * toast for success or failure and calls each listener with the file, which is null when the
 * download failed. Toasts go through the parent activity's UI thread, so they can be raised from
 * the worker thread as well.
 */
package com.veltatia.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;

public class DownloadServerCertificateTask extends AsyncTask<String, String, File>
{	
	public interface DownloadServerCertificateTaskListener
	{
		public void onCertificateProgress(String... values);
		public void onCertificateDownloaded(File file);
	}
	
	public final static String SERVER_CERTIFICATE_FILE = "server.crt";
	
	private final static Logger LOGGER = Logger
			.getLogger(DownloadServerCertificateTask.class);

	/**
	 * A set, so adding the same listener twice registers it only once; the order in which
	 * listeners are called is not defined.
	 */
	private HashSet<DownloadServerCertificateTaskListener> _listeners = new HashSet<DownloadServerCertificateTaskListener>();
	private Activity _parentActivity;

	public DownloadServerCertificateTask(Activity activity)
	{
		this._parentActivity = activity;
	}
	
	public void addListener(DownloadServerCertificateTaskListener l) {
		if (l != null)
		{
			_listeners.add(l);
		}
	}
	
	public void removeListener(DownloadServerCertificateTaskListener l) {
        if (l != null) {
        	_listeners.remove(l);
        }
    }
	
    /* *
     * The system calls this to perform work in a worker thread and
     * delivers it the parameters given to AsyncTask.execute()
     */
    protected File doInBackground(String... params) {    	    	
    	// Needs at least one non-null argument, and it is read outside the try block; any further
    	// arguments are ignored.
    	String path = params[0].trim();
    	File certificateFile = null;
    	
    	// Set protocol depending on if it's already passed in
    	if (path.startsWith("https://"))
    	{
    		path = path.replace("https://", "http://");
    	}
    	else if(!path.startsWith("http://"))
    	{
    		path = "http://" + path;
    	}
    	
    	String certificatePath = path + ":8888/mdm/wam/" + SERVER_CERTIFICATE_FILE;
    	
    	try {
    		URL url = new URL(certificatePath);
	        URLConnection connection = url.openConnection();
	        connection.setUseCaches(false);
	        
	    	// The connect and each read give up after 10 seconds, so an unreachable host ends in
	    	// the catch block instead of blocking the worker.
	    	int TIME_OUT = 10000;
	        connection.setReadTimeout(TIME_OUT);
	        connection.setConnectTimeout(TIME_OUT);
	        
	        connection.connect();
	        
	        certificateFile = Utils.storeFile(SERVER_CERTIFICATE_FILE,
	        		connection.getInputStream());
		} catch (Exception e) {
			// Any failure leaves certificateFile null, which onPostExecute reports as failed.
			LOGGER.error(e.getLocalizedMessage(), e);
			showNotification("Error downloading server certificate: " + e.getLocalizedMessage());
		}
    	
    	return certificateFile;
    }

    /* *
     * The system calls this on the UI thread when progress is published
     */
    protected void onProgressUpdate(String... values) {
    	String message = String.format("Downloaded %s", values[0]);    	
    	showNotification(message);
    	
    	if (_listeners != null)
    	{
    		for (DownloadServerCertificateTaskListener l : _listeners)
    		{
    			l.onCertificateProgress(values);
    		}
    	}
    }
    
    protected void onPostExecute(File certificateFile) {
    	String message = String.format("Downloaded server certificate file %s",
				certificateFile != null ? "successfully" : "failed!");
		showNotification(message);
    	
    	if (_listeners != null)
    	{
    		for (DownloadServerCertificateTaskListener l : _listeners)
    		{
    			l.onCertificateDownloaded(certificateFile);
    		}
    	}
    }
    
    private void showNotification(final String message)
    {
    	// A Toast must be shown from the UI thread, and this method is also called from
    	// doInBackground.
    	_parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(_parentActivity, message,
						Toast.LENGTH_LONG);
				toast.show();
			}    		
    	});
    }
}
