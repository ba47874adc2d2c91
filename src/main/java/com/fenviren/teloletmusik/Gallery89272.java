package com.fenviren.teloletmusik;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Sets up a Gallery populated with photographs from the app's assets.
 */
public class Gallery89272 extends SherlockActivity {
	private static final String ASSET_BASEDIR = "Gallery89272"; // Relies on Android asset mechanism
	
	// Default theme-switching menu state.
	int themeId = -1;

	// Create a single shared instance of HomeAsUp helper
	private static HomeAsUpHelper sharedHelper = new HomeAsUpHelper();

	// Wallpaper-related member variables.
	private boolean wallpaperAllowed = !DeviceCheck.hasWallpaperRestriction();
	private boolean shareAllowed = true;
	boolean wallpaperBusy = false;
	
	// Hold the wallpaper changed BroadcastReceiver so we can unregister it
	// in onDestroy().
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

	// Hold the calculated item size for the ImageAdapter when creating and
	// recreating the GridView contents.
	int galleryItemSize = 0;

	// Keep track of how many columns the Gallery has.
	private int numGridColumns = 0;
	
	private int unusedCounter = -1;

	// Stores the GalleryAdapter used to create the images to populate the gallery.
	GalleryAdapter adapter;

	
	// Sets up the activity
	// See {@link Activity#onCreate}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_index_gallery89272);

		// Listen for changes to the wallpaper. 
		IntentFilter intents = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// This registration is paired with the unregisterReceiver call in onDestroy; each must be
		// kept if the other is.
		registerReceiver(wallpaperChangeReceiver, intents);

		// Default theme-switching menu setup
		if ( -1 == themeId ) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.configure(actionBar, false, sharedHelper.shouldUseHomeAsUp(this, "list"));
	        ActionBarHelper.applyTheme(this,actionBar,themeId);
		}   
		
		// Setup of the gridview
		GridView gridview = ((GridView)findViewById(R.id.gridview));
		if (gridview != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			// With a 1000x1500 display this gives min(333, 500) = 333, and 1000 / 333 = 3 columns
			// by integer division.
			galleryItemSize = Math.min(display.getWidth()/3, display.getHeight()/3);
			numGridColumns = display.getWidth()/galleryItemSize; 
			// Adds a column when the width is not an exact multiple of the item size. In the
			// example, 1000 / 333.0 = 3.003, so there are 4 columns and each item is 1000 / 4 - 4
			// = 246. A 1080x1920 display stays at 3 columns of 356.
			if (numGridColumns < (double) display.getWidth()/galleryItemSize) {
				numGridColumns++;
			}
			galleryItemSize = display.getWidth()/numGridColumns - 4; // Compensate for the margins.
			String s = "onCreate display.getWidth(): " + display.getWidth() + " display.getHeight(): " + display.getHeight() + " mGalleryItemSize: " + galleryItemSize + " mNumGridColumns: " + numGridColumns;
			
			// Create the gallery items
			adapter = new GalleryAdapter(this,this);
			// Set the number of columns for the gallery
			gridview.setNumColumns(numGridColumns);

			gridview.setAdapter(adapter);

			// Add the context menu to gridview							
			if (wallpaperAllowed || shareAllowed) {
				// The context menu is only registered when at least one of its two actions is
				// enabled.
				registerForContextMenu(gridview);		
			} 
			
			// Add an onclick listener to gridview
			gridview.setOnItemClickListener(new ItemClickListener(this));
		}
		ActivityTracker.onCreate(this,(LinearLayout) findViewById(R.id.contentLayout));
    	AppSetup.setup(this);
	}

	
	// Sets up the options menu contents.
	// See {@link Activity#onCreateOptionsMenu}.
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		if (inflater != null) {
			inflater.inflate(R.menu.default_options_menu, menu);			
		}
		return super.onCreateOptionsMenu(menu);
	}
	

	// Handles top level menu item selections.
	// {@link Activity#onOptionsItemSelected}.
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {		
		// The theme helper gets the first chance at the item. The superclass only sees the items
		// the helper does not consume.
		return ActionBarHelper.handleOptionsItem(this,item) || super.onOptionsItemSelected(item);
	}

	// Sets up the context menu for the gallery items (Wallpaper and Share).
	// See {@link Activity#onCreateContextMenu}.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		if (wallpaperAllowed) {
			// The group id selects the action and the item id carries the grid position.
			// onContextItemSelected reads the position back with getItemId.
			menu.add(Menu.FIRST, info.position, 0, R.string.photo_context_menu_wallpaper);
		} 			
		if (shareAllowed) {
			// Uses group Menu.FIRST + 2, which must match the share case in onContextItemSelected.
			menu.add(Menu.FIRST + 2, info.position, 0, R.string.photo_context_menu_share);
		}
	}
	
	// Handles context menu item selections.
	// See {@link Activity#onContextItemSelected}.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 is not one of the gallery's context menu items.
		boolean retval;
		int id = item.getItemId();
		if (id == -1) {
			retval = super.onContextItemSelected(item);
		} else {
			// Groups not handled here go to the superclass.
			switch (item.getGroupId()) {
				case Menu.FIRST:
					// Handle the request for setting wallpaper
					if (wallpaperAllowed && !wallpaperBusy) {
						// Older devices without support for the chooser set the wallpaper directly.
						if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !ChooserFallback.isWallpaperSupported()) {
							String assetPath = getAssetPath(id);
						
							if (assetPath != "") {
								try {
									// The flag is raised before setStream. It is cleared by
									// WallpaperChangeReceiver when the change broadcast arrives,
									// or by the catch block below if the stream fails.
									wallpaperBusy = true;
									InputStream wallpaper = getResources().getAssets().open(assetPath);
									try {
										WallpaperManager.getInstance(this).setStream(wallpaper); // Throws IOException
									} finally {
										wallpaper.close();
									}
								} catch (IOException e) {
									wallpaperBusy = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (wallpaperAllowed) {
								String wallpaperAssetPath = getAssetPath(id);
								if (wallpaperAssetPath != "") {
									// Copies the asset into the public Pictures folder so that the
									// wallpaper request can refer to a real file through a
									// MediaStore content Uri.
									Uri photoUri = copyAssetToPictures(id,wallpaperAllowed);
									if (photoUri == null) {
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										return true;
									}
									Uri contentUri= null;
									File imageFile = new File(photoUri.getPath());
									String filePath = imageFile.getAbsolutePath();
									// Looks for an existing MediaStore row with this file path, so
									// that a repeated request reuses that row instead of inserting
									// a second one.
									Cursor cursor = this.getContentResolver().query(
			                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			                                new String[] { MediaStore.Images.Media._ID },
			                                MediaStore.Images.Media.DATA + "=? ",
			                                new String[] { filePath }, null);

									if (cursor != null && cursor.moveToFirst()) {
										int mediaId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
										contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+ mediaId);
									} else if (imageFile.exists()) {
										// No row exists yet, so one is inserted with only the file
										// path.
										ContentValues values = new ContentValues();
										values.put(MediaStore.Images.Media.DATA, filePath);
										contentUri = this.getContentResolver().insert(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
									}
									if (cursor != null) {
										cursor.close();
									}
								    if (null != contentUri) {
										Intent setWallpaper = new Intent(Intent.ACTION_ATTACH_DATA);
										setWallpaper.setDataAndType(contentUri, "image/*");
										setWallpaper.putExtra("mimeType", "image/*");
										Intent chooser = Intent.createChooser(setWallpaper, getString(R.string.set_as_chooser_title));
										// The chooser is started with FLAG_ACTIVITY_NEW_TASK, so
										// the selected wallpaper app runs in its own task.
										chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try {
											startActivity(chooser);
										} catch (ActivityNotFoundException e) {
											// No activity handles the request: show the fallback, or
											// set the wallpaper directly.
											if (ChooserFallback.isChooserMissing()) {
												ChooserFallback.showChooserFallback(this);
											} else {
												try {
													String assetPath = wallpaperAssetPath;
												
													if (assetPath != "") {
														try {
															// Same busy handling as the direct path above.
															wallpaperBusy = true;
															InputStream wallpaper = getResources().getAssets().open(assetPath);
															try {
																WallpaperManager.getInstance(this).setStream(wallpaper); // Throws IOException
															} finally {
																wallpaper.close();
															}
														} catch (IOException e1) {
															wallpaperBusy = false;
															Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
														}
													}
												} catch( NullPointerException nullPointer ) {
													String s = "NullPointerException: " + nullPointer;
												} 
											}
										}
									}
								}
							}
						}
					}
					retval = true;
					break;
				case Menu.FIRST + 1:
					// No-op.
					retval = true;
					break;
				case Menu.FIRST + 2:
					// Sharing the photo, only supported if sharing is allowed.
					if (shareAllowed) {
						if (shareAllowed) {
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");

							String assetPath = getAssetPath(id);
							if (assetPath != "") {
								// The share Uri uses the app's FileAssetProvider authority, and
								// the asset path follows it unchanged as the Uri path.
								Uri imageUri = Uri.parse("content://com.fenviren.teloletmusik.provider.FileAssetProvider/" + assetPath);
								String s = "URI to image: " + imageUri;
								
								shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
								Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
								startActivity(chooser);
							}
						} 
					}
					retval = true;
					break;
				default:
					// No matching GroupId.
					retval = super.onContextItemSelected(item);
			}
		}
		return retval;
	}


	// Returns the asset path of the photo at the given position, or an empty string.
	String getAssetPath(int position) {
		// The position indexes Gallery89272_photo_files directly, so the array must hold at least
		// as many entries as the adapter shows, or this throws ArrayIndexOutOfBoundsException.
		String imageAssetName = this.getResources().getStringArray(R.array.Gallery89272_photo_files)[position];

		// For an entry "a.jpg" this gives "Gallery89272/gallery_607654_417767_89272/a.jpg".
		return (imageAssetName != "") ? ASSET_BASEDIR + "/gallery_607654_417767_89272/" + imageAssetName : "";
	}


	@Override
	public void onBackPressed() {
		// The tracker is notified before super, because super.onBackPressed finishes the activity
		// by default.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case ActionBarHelper.DIALOG_ABOUT:
				// Dialog id 0 is the About box. Other ids fall through to the platform's
				// managed-dialog handling.
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.onResume(this);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.onStop(this);
	}

	@Override
	public void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		// Unregister the wallpaper changed receiver, or we will get a leak.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	// Handles the wallpaper changed broadcast message for updating the
	// wallpaperBusy state.
	private class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The wallpaper has been set; allow further requests.
			wallpaperBusy = false;
		}
	}
	
	//copy asset images to PICTURES folder
	private Uri copyAssetToPictures (int position, boolean wallpaperMode) {
		String assetPath = getAssetPath(position);
        if (assetPath != "") {
			Uri photoUri = Uri.parse(assetPath);
			if (photoUri != null) {
				String filename = photoUri.getLastPathSegment();
				// Asset names must contain a dot. If there is none, lastIndexOf returns -1 and
				// substring throws StringIndexOutOfBoundsException.
				String suffix = filename.substring(filename.lastIndexOf("."));
				// In wallpaper mode every copy is named "wallpaper" plus the original extension.
				// uniqueFileUrl then numbers the repeats, for example wallpaper.jpg,
				// wallpaper1.jpg, wallpaper2.jpg.
				if (wallpaperMode) {
					if ((filename != null) && (!("".equals(filename)))) {
						suffix = filename.substring(filename.lastIndexOf("."));
						filename = "wallpaper";
					} else {
						filename = "wallpaper";
						suffix = ".jpg";
					}
				} else {
					if ((filename != null) && (!("".equals(filename)))) {
					} else {
						filename = "image";
						suffix = ".jpg";
					}
		        }
				File file;
				// API level 8 is where getExternalStoragePublicDirectory became available. Older
				// devices build the same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= 8) {					
					file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Telolet Musik");
				} else {
					file = new File(Environment.getExternalStorageDirectory() + File.separator +
										"Pictures" + File.separator + "Telolet Musik");					
				}
				//create folder if not exist
				if (!file.exists()) file.mkdirs();				
		        String folder = file.getAbsolutePath();
		        String imageUri = null;
		        if (folder != null) {		            
		        	imageUri = uniqueFileUrl(folder, filename, suffix);
		        }
		        
				File imageFile = null;
				Uri imageFileUri = null;
				if (imageUri != null) {
					imageFileUri = Uri.parse(imageUri);
				}
				if (imageFileUri != null) {				
					imageFile = new File(imageFileUri.getPath());
				}
				if (imageFile != null) {
					try {
						AssetFileDescriptor imageAsset = getResources().getAssets().openFd(assetPath);
						copyStream(imageAsset,imageFile);
						
						//register this new file to MediaScanner
						sendBroadcast(
							    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							    		imageFileUri));
						
						return imageFileUri;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
				return imageFileUri;
			}
        }
		return null;
	}
	
	/**
	 * Returns a file URL for the first name in the folder that does not exist yet. If "img.jpg" is
	 * taken it tries "img1.jpg", then "img2.jpg", and so on. The counter is placed before the
	 * suffix.
	 */
	private static String uniqueFileUrl(String folder, String mainName, String format) {
        String filename = mainName + format;
        // create new File with parent=folder and child=filename
        File dest = new File(folder, filename);
        int i = 0;
        // while the file exists, increase the counter and try a new filename
        while(dest.exists()) {
            i++;
            filename = mainName + i + format;
            dest = new File(folder, filename);
        }
        return "file://" + folder + File.separator + filename;
    }
	
	/**
	 * Copies the asset byte by byte into imageFile through an 8 KiB buffer. The caller keeps the
	 * AssetFileDescriptor. Both streams opened here are closed in the finally block. An
	 * IOException is logged and rethrown to the caller.
	 */
	private static void copyStream(AssetFileDescriptor imageAsset, File imageFile) throws IOException{
        InputStream bin = null;
        OutputStream bout = null;
        try {            
            byte[] buffer = new byte[8 * 1024];
            bin = new BufferedInputStream(imageAsset.createInputStream());            
            bout = new BufferedOutputStream(new FileOutputStream(imageFile));            
            int read = 0;            
            while (true) {                
            	read = bin.read(buffer);                
            	// read returns -1 only at the end of the stream. A return of 0 is written as an
            	// empty chunk and the loop continues.
            	if (read == -1) {                    
            		break;                
            	}                
            	bout.write(buffer, 0, read);            
            }
        } catch(IOException e) {
        	e.printStackTrace();
            throw e;
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
                if (bout != null) {
                    bout.close();
                }
            } catch (IOException e) {
            	e.printStackTrace();
                throw e;
            }
        }
    }

}
