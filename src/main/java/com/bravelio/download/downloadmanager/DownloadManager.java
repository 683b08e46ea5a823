/*
 * Downloads a user-entered URL to the URLVideodownload folder on external storage and shows its
 * progress, alongside banner and interstitial ads and a button that opens FileManager on that
 * folder. goButton checks storage permissions, then startDownloader reads the URL and file-name
 * fields and hands them to the Downloader AsyncTask. Downloader opens the connection and the
 * target file, and copies the data off the UI thread while publishing byte counts.
 * onProgressUpdate and onPostExecute then update the text view, progress bar and toast on the UI
 * thread. The downloading flag is set before a task starts and cleared when it ends, and
 * onBackPressed reads it to decide whether to post an ongoing-download notification.
 */
package com.bravelio.download.downloadmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelio.filemanager.FileManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadManager extends Activity
{
	/**
	 * True from the moment a Downloader is started until its onPostExecute runs; onBackPressed
	 * uses it to decide whether to post a notification before finishing.
	 */
	public boolean downloading = false;
	private int urlIndex = 0;
	InterstitialAd mInterstitialAd;
	
	public static String val,LOGTAG= "Download.";
	/**
	 * Static and set only by checkStorage: the URLVideodownload folder while external storage is
	 * mounted, otherwise null.
	 */
	public static File storageDir;
	volatile int flag=0; Button fexp,blur;
	private ListView downloadList;
	private int READ_STORAGE_PERMISSION_REQUEST_CODE = 1;

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		  
		 // Request for Ads
		 AdRequest interstitialAdRequest= new AdRequest.Builder().build();
		 // Load ads into Interstitial Ads
		 mInterstitialAd.loadAd(interstitialAdRequest); 
		flag=-1;
		PublisherAdView publisherAdView = (PublisherAdView) findViewById(R.id.downloadmanager);
PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
						publisherAdView.loadAd(adRequest);
		
		// checkStorage already shows its own toast when it returns false, so an unmounted card
		// produces two toasts here.
		if(!checkStorage())
		{
			Toast.makeText(this, "No sdcard available!", Toast.LENGTH_LONG).show();
		}
		fexp=(Button)findViewById(R.id.fiepo);
		 // Opens the file browser, or asks for storage permission first
		 fexp.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) 
		{
			// Opening the browser needs only the read permission; without it the user is asked for
			// both read and write, and must tap again after granting.
			if(checkPermissionForReadExternalStorage())
			{
					 Intent browser = new Intent(DownloadManager.this, FileManager.class);
				        browser.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				        startActivity(browser);	
			}
			else
			{
			        	 try{
			        		 requestPermissionForReadExternalStorage();
			        		}
			        	 catch(Exception w){
			        		 w.printStackTrace();
			        	 }
			}
		}
		 
		 });
		
		 
	}	


	private boolean checkStorage()
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Only builds the File; the folder itself is created later by goButton or FileManager.
			String name = Environment.getExternalStorageDirectory()+ "/URLVideodownload/";
			storageDir = new File(name);
			return true;
		}

		storageDir = null;
		
		Toast.makeText(this, "No sdcard available!", Toast.LENGTH_LONG).show();
		return false;
	}

	private boolean checkInterwebs()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Either mobile or Wi-Fi being connected counts as online.
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
				|| cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
			return true;
		else
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.DISCONNECTED
					|| cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.DISCONNECTED)
			{
				Toast.makeText(this, "You are not currently connected to the internet!", Toast.LENGTH_LONG).show();
				return false;
			}
		return false;
	}

	
	   public  void   requestPermissionForReadExternalStorage() throws Exception 
	   {
	        try 
	        {
	            // Read and write are requested together, so one grant covers both the file browser
	            // and the write check in goButton.
	            ActivityCompat.requestPermissions(this,	new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	            		READ_STORAGE_PERMISSION_REQUEST_CODE);
	        } 
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            throw e;
	        }
	    }
	    public boolean  checkPermissionForReadExternalStorage() 
	    {
	        // Runtime permissions exist only from Android M onward.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
	        {
	            return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	        }
	       
	        // Before Android M the permission is granted at install time
	        return true;
	    }
	 
	    
	public void goButton(View v) {
	
		// Both read and write must be granted, since the Downloader creates a file in the folder
		// made below.
		if(checkPermissionForReadExternalStorage() && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			File downloadDir = new File(Environment.getExternalStorageDirectory()+ "/URLVideodownload");
			if(!downloadDir.exists())
			{
				downloadDir.mkdir();
			}
			startDownloader();
			 // The interstitial is shown only if its load from onCreate has finished; otherwise
			 // this tap shows nothing and the download runs on its own.
			 if (mInterstitialAd.isLoaded()) {
				 
			        mInterstitialAd.show();
			   }
		}
		else
		{
      	 try{
      		 requestPermissionForReadExternalStorage();
      		}
      	 catch(Exception w){
      		 w.printStackTrace();
      	 }
      }
       
		
	}

	private void startDownloader()
	{
		String url = ((EditText) findViewById(R.id.url_field)).getText().toString();
		String fileName = ((EditText) findViewById(R.id.save_as_field)).getText().toString();
		// An empty URL field starts no task and leaves downloading false.
		if (url.equals(""))
		{
			Toast.makeText(this, "Invalid URL", Toast.LENGTH_LONG).show();
			return;
		}
		else
			if(!url.startsWith("http://") && !url.startsWith("https://"))
			{
				url = "http://" + url;
			}
		// Set before execute so that a back press right after the tap already sees a download in
		// progress.
		downloading = true;
		new Downloader().execute(url, fileName);
	}

	@TargetApi(16)
	public void onBackPressed()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.color);
		alert.setTitle("Exit Application");
		alert.setMessage("Are you sure you want to exit this application?");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Context context = getApplicationContext();
				if (downloading)
				{
					// Tapping the notification reopens this activity, and setAutoCancel removes
					// the notification on that tap.
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, DownloadManager.class), 0);
					Notification notification = new Notification.Builder(context)
							.setContentTitle("URL Download Manager")
							.setContentText("Download Processing...")
							.setSmallIcon(R.drawable.menubar2)
							.setContentIntent(contentIntent)
							.setAutoCancel(true)
							.build();
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.notify(0, notification);
				}

				// Runs whether or not a download is in progress.
				finish();
			}
		});
		alert.setNeutralButton("Rate Us", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The market: scheme opens the store app; when no app handles it, the same page is
				// opened through its web address instead.
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravelio.download.downloadmanager")));
				}
				catch(ActivityNotFoundException e)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bravelio.download.downloadmanager")));
				}

			}
		}

		);

		alert.setNegativeButton("No", null);
		alert.show();
	}

	/**
	 * Runs the download on a background thread and returns null on success or the text of the
	 * first error. params[0] is the URL and params[1] the optional file name. Progress values are
	 * passed as strings holding byte counts.
	 */
	private class Downloader extends AsyncTask<String, String, String>
	{

		private BufferedInputStream in;
		private BufferedOutputStream bout;
		private URL url;
		private HttpURLConnection http;
		private int fileSize;

		private String fileName;
		private String error;

		protected String doInBackground(String... params)
		{
			if (!params[1].equals(""))
			{
				fileName = params[1];
			}
			else
				if(params[0].contains("/")){
					fileName = params[0].substring(params[0].lastIndexOf("/")+1);
				}
				else{
					fileName = params[0];
				}
			downloadFile(params[0]);
			return error;
		}

		private void downloadFile(String address)
		{

			// Each later step runs only while error is still null, so the first failure stops the
			// chain, while closeStreams always runs to release whatever was opened.
			openUrl(address);
			if (error == null) createInputStream();
			if (error == null) createOutputStream();
			if (error == null) download();
			closeStreams();
		}

		private void openUrl(String address)
		{
			try
			{
				url = new URL(address);
			}
			catch (MalformedURLException e)
			{
				Log.e(LOGTAG, e.toString());
				error = e.toString();
			}
		}

		private void createInputStream()
		{
			InputStream inStream = null;
			try
			{
				http = (HttpURLConnection) url.openConnection();
				// -1 when the server gives no length, and onProgressUpdate must cope with that
				// value.
				fileSize = http.getContentLength();

				inStream = http.getInputStream();
			}
			catch (IOException e)
			{
				Log.e(LOGTAG, e.toString());
				error = e.toString();
			}

			in = new BufferedInputStream(inStream);
		}

		private void createOutputStream()
		{
			FileOutputStream outStream = null;
			try
			{
				File baseDir = new File(Environment.getExternalStorageDirectory(), "URLVideodownload");
				File target = new File(baseDir, fileName);
				String basePath = baseDir.getCanonicalPath() + File.separator;
				// Canonical paths resolve ".." and links, so a name such as "../x" that would land
				// outside the folder is refused; the exception is caught just below and becomes
				// the task's error.
				if (!target.getCanonicalPath().startsWith(basePath))
				{
					throw new FileNotFoundException("Invalid file name: " + fileName);
				}
				outStream = new FileOutputStream(target);
			}
			catch (IOException e)
			{
				Log.e(LOGTAG, e.toString());
				error = e.toString();
				return;
			}

			bout = new BufferedOutputStream(outStream, 1024);
		}

		private void download()
		{
			byte[] data = new byte[1024];

			int count;
			int total = 0;
			try
			{

				// read returns -1 at end of stream, and each pass copies only the count actually
				// read, which can be less than 1024.
				while ((count = in.read(data, 0, 1024)) >= 0)
				{
					bout.write(data, 0, count);
					total += count;
					// Sends the running total, e.g. after three full chunks "3072", together with
					// the expected size.
					publishProgress(Integer.toString(total), Integer.toString(fileSize));
				}
			}
			catch (IOException e)
			{
				Log.e(LOGTAG, e.toString());
				error = e.toString();
			}
		}

		private void closeStreams()
		{
			try
			{
				// Each is null when an earlier step failed before opening it.
				if (http != null) http.disconnect();
				// Closing the buffered stream also flushes its last partly filled 1024-byte buffer
				// to the file.
				if (bout != null) bout.close();
				if (in != null) in.close();
			}
			catch (IOException e)
			{
				Log.e(LOGTAG, e.toString());
			}
		}

		protected void onProgressUpdate(String... values)
		{
			TextView textview = (TextView) findViewById(R.id.textView1);
			float bytesPerMb = 1024 * 1024;
			// Byte counts become megabytes, e.g. 524288 of 1048576 bytes shows "0.5 / 1.0MB's".
			float doneMb = Float.parseFloat(values[0]) / bytesPerMb;
			float sizeMb = Float.parseFloat(values[1]) / bytesPerMb;
			textview.setText(doneMb + " / " + sizeMb + "MB's");
			// The float cast makes this a float division, so the same example gives 0.5 * 100 = 50
			// percent.
			float percent = ((float) Integer.parseInt(values[0]) / Integer.parseInt(values[1])) * 100F;
			ProgressBar progressbar = (ProgressBar) findViewById(R.id.progress_bar);
			// getContentLength returns -1 when the length is unknown; the bar then stays at 0.
			progressbar.setProgress(percent < 0 ? 0 : (int) percent);
		}

		protected void onPostExecute(String text)
		{
			// storageDir is set by checkStorage only while storage is mounted, and is null
			// otherwise.
			// text is the error that stopped the download, or null once it is saved.
			Toast.makeText(DownloadManager.this, text == null ? "Saved " + storageDir + "/" + fileName : "Download failed: " + text, Toast.LENGTH_LONG).show();
			TextView textview = (TextView) findViewById(R.id.textView1);
			// Appends to the last progress line instead of replacing it.
			textview.append(text == null ? "\nDownload complete!" : "\nDownload failed!");
			downloading = false;
		}

	}


	private void showAlert(String title,String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(DownloadManager.this);
		builder.setTitle(title)
		.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

}
