/*
 * Shows a full-screen, swipeable gallery of remote images whose addresses arrive in the launching
 * intent. onCreate turns the intent's string into an array of URLs and passes it to the inner
 * adapter. The adapter downloads each bitmap on a background thread the first time its item is
 * drawn, caches it by position, and asks the gallery to redraw once it arrives. Tapping an image
 * shows its 1-based position and the total in a toast, and a Flurry session runs from onStart to
 * onStop.
 */
package com.garlalix.djmrking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageViewActivity extends Activity {
	Gallery mGallery;
	private ProgressDialog progressDialog;
	ImageView backIcon;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		Intent intent = getIntent();
		// The intent must carry a string extra "imageurls"; without extras or without that key,
		// the following lines throw NullPointerException.
		String imageurls = intent.getExtras().getString("imageurls");
		imageurls = imageurls.replaceAll("%23", "#");
		Log.d("IMAGES",""+imageurls);
		// entries alternate between an image url and its companion value
		String[] arrImages = imageurls.split("##");
		
		// Keeps the even-indexed entries. Example: "a##x##b##y" splits into four parts, giving
		// (4+1)/2 = 2 URLs, a and b. An odd count such as "a##x##b" (3 parts) still gives 2 after
		// rounding up. split drops trailing empty strings, so a trailing "##" adds no entry.
		String[] urlImages = new String[(arrImages.length + 1)/2];
		
		int j=0;
		for(int i=0;i<arrImages.length;i+=2)
		{
			urlImages[j] = arrImages[i];
			j++;
		}
		
		setContentView(R.layout.imageviewer);
		mGallery = (Gallery) findViewById(R.id.imagegallery);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
             
            	 // The count equals the number of URLs, so tapping the first of two images shows
            	 // "1/2".
            	 int count = mGallery.getCount();
            	 Toast.makeText(ImageViewActivity.this, (position+1)+"/"+count, Toast.LENGTH_SHORT).show();
            	 Log.d("NUMBER", position+"/"+count);
            }
        });
		ImageAdapter imageAdapter = new ImageAdapter(ImageViewActivity.this,urlImages);
	
		try {
			mGallery.setAdapter(imageAdapter);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	@Override
    protected void onStart()
    {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
	@Override
    protected void onStop()
    {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
public class ImageAdapter extends BaseAdapter {

	private Context myContext;
	private String[] myRemoteImages;
	private Bitmap[] bitmapImages;
	/**
	 * fetching[i] becomes true once a download for position i has started. Together with
	 * bitmapImages, it keeps getView from starting a second thread for the same image.
	 */
	private boolean[] fetching;
	
	public ImageAdapter(Context c,String[] url) {
		myContext = c;
		myRemoteImages = url;
		bitmapImages = new Bitmap[myRemoteImages.length];
		fetching = new boolean[myRemoteImages.length];
	}
	public int getCount() {
		return myRemoteImages.length;
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	
	
	/**
	 * Builds a new ImageView on every call. It shows the cached bitmap if there is one; otherwise
	 * it stays blank until the download finishes and notifyDataSetChanged makes the gallery call
	 * getView again.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView image = new ImageView(myContext);

				Log.d("DEBUGTAG", ""+image);
				
				if(bitmapImages[position]==null && !fetching[position])
				{
					// The download runs on a thread of its own, once per image at a time; when
					// it has come, the gallery shows its items again on the UI thread.
					fetching[position] = true;
					new Thread() { public void run() {
					try {
					URL aURL = new URL(myRemoteImages[position]);
					
					InputStream input = aURL.openConnection().getInputStream();
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inSampleSize = 1;
					final Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
					input.close();
					// The cache write and notifyDataSetChanged run on the UI thread, where the
					// gallery reads the adapter.
					runOnUiThread(new Runnable() { public void run() {
	
					bitmapImages[position]=bitmap;
					notifyDataSetChanged();
					Log.d("BMAAAAAAAaa", ""+bitmap);
					if(position==0)
					{
						LinearLayout galleryLayout = (LinearLayout)findViewById(R.id.gallerylayout);
						ImageView imageview=new ImageView(ImageViewActivity.this);
						galleryLayout.addView(imageview);
					}
					}});
					} catch(IOException exception) {
						// Clearing the flag lets a later getView for this position start the
						// download again.
						fetching[position] = false;
						Log.d("PRINTING STACK", bitmapImages[position]+"");
						exception.printStackTrace();
					}
					}}.start();
					
				}
				else if(bitmapImages[position]!=null)
				{
					image.setImageBitmap(bitmapImages[position]);
				}

	
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			final WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );  
			final Display display = wm.getDefaultDisplay();                                                                                                                                     
			final int deviceWidth = display.getWidth();  
			final int deviceHeight=display.getHeight();		
			// Every item is sized to the whole display, so one image fills the screen at a time.
			image.setLayoutParams(new Gallery.LayoutParams(deviceWidth, deviceHeight));
	
		return image;
	}

	/**
	 * Halves for each step away from the centre, using the absolute offset: an offset of 0 gives
	 * 1, and an offset of -2 gives 0.25.
	 */
	public float getScale(boolean focused, int offset) {
		/* Formula: 1 / (2 ^ offset) */
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}
}
}
