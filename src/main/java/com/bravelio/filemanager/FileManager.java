/*
 * Shows a list of files in the URLVideodownload folder on external storage and lets the user open
 * them. onCreate creates the folder if it is missing, installs a StrictMode VM policy and lists
 * the folder. A tap on a folder lists that folder in place, and a tap on a file sends a view
 * intent with a MIME type guessed from its extension. fileList holds the full paths behind the
 * visible rows.
 */
package com.bravelio.filemanager;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManager extends ListActivity {
	/**
	 * Row positions in the adapter match the indexes in this list, which is how onListItemClick
	 * finds the tapped path.
	 */
	private List<String> fileList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		File downloadDir = new File(Environment.getExternalStorageDirectory() + "/URLVideodownload");
		if(!downloadDir.exists())
		{
			downloadDir.mkdir();
		}
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/URLVideodownload/";
		File file = new File(path);
		ListDir(file);
	}
	
	@Override
	protected void onListItemClick(final ListView l, View v,final int position,long id)
	{
		File file = new File(fileList.get(position));
		if(file.isDirectory())
			ListDir(file);
		else
		{
			Toast toast = Toast.makeText(this, file.toString() + " selected", Toast.LENGTH_LONG);
			toast.show();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// The extension is everything after the last ".", e.g. "a.b.mp4" gives "mp4".
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".")+1));
			intent.setDataAndType(Uri.fromFile(file),mime);
			startActivity(intent);
		}
	}
	
	void ListDir(File f){
		File[] files = f.listFiles();
		if(files == null) files = new File[0]; // the folder is missing or can't be read
		// The list is emptied and a new adapter is built, so the screen shows only the newly
		// opened folder.
		fileList.clear();
		for(File file:files){
			fileList.add(file.getPath());
		}
		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,fileList);
		setListAdapter(directoryList);
	}
	/**
	 * Back closes the browser at once, even when a subfolder is being shown.
	 */
	public void onBackPressed()
	{
		finish();
		
	}
}
