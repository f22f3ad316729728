/*
 * Rebuilds the two map tile databases on external storage, north for num 1 and south for any other
 * num, by joining numbered asset parts, and can check or delete the results. copyMbtiles writes
 * the file, isMbtiles judges it by byte length against the expected size, and getPath gives the
 * location to read it from.
 */
package com.misator.bobantang;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**数据库的更新管理 */
public class DbManager {
		private static String mbtile_n="scut_n.mbtiles";
		private static String mbtile_s="scut_s.mbtiles";
		
		private Context context = null;
		final String databasepath="/data/data/com.android.osmdroid/databases";
		
		private static String mbtile_n_part="scut_n_mbtiles";
		private static String mbtile_s_part="scut_s_mbtiles";
		
		/**
		 * Expected byte lengths of the assembled north and south files; isMbtiles needs an exact
		 * match with File.length.
		 */
		private static int mbtile_n_size=33923072;
		private static int mbtile_s_size=8785920;
		
		/**
		 * Number of asset parts per map; parts are numbered from 1 up to this count.
		 */
		private static int partnum_n=47;
		private static int partnum_s=13;
		ProgressDialog progressDialog;
		
		int mapnum;
		/**
		 * One failure counter shared by both maps and every isMbtiles call on this instance, so
		 * failures on either map use up the same four strict checks.
		 */
		int repeatnum=0;
		
		public DbManager(Context context){
			this.context=context;
		}
		
		private String getPersonalPath(String dbfile){
			return context.getFilesDir() + "/" + dbfile;
		}
		
		private String getSDcardFilepath(String dbfile){
			return Environment.getExternalStorageDirectory() + "/" + dbfile;
		}
		
		
		public String getPath(int num){
			if(num==1)
				return getSDcardFilepath(mbtile_n);
			else return getSDcardFilepath(mbtile_s);
		}

		/**
		 * A missing file always gives false. While repeatnum is 3 or less, north passes only at
		 * exactly mbtile_n_size, and south only at exactly mbtile_s_size. Each failure bumps
		 * repeatnum, so after four failures any existing file passes.
		 */
		public Boolean isMbtiles(int num){
			File f_n;
			File f_s;
			
			if(num==1){
				f_n=new File(getSDcardFilepath(mbtile_n));
				if(f_n.exists()){
					if(repeatnum<=3){
						if(f_n.length()==mbtile_n_size){				
							return true;
						}else{
							 repeatnum++;
							 return false;
						}
					}else{
						return true;
					}
				}else return false;
			}else{
				f_s=new File(getSDcardFilepath(mbtile_s));
                Log.e("map_s",""+f_s.length());
                if(f_s.exists()){
					if(repeatnum<=3){
						if(f_s.length()==mbtile_s_size){
							return true;
						}else{
							repeatnum++;
							return false;
						}
					}else{
						return true;
					}
                }else return false;
			}	
		}
		protected Boolean copyMbtiles(int num){
			String output;
			String db;
			int partnum;
			
			if(num==1){
				db=mbtile_n;
				output=getSDcardFilepath(db);
				partnum=partnum_n;
				db=mbtile_n_part;
			}else{
				db=mbtile_s;
				output=getSDcardFilepath(db);
				partnum=partnum_s;
				db=mbtile_s_part;
			}
			
		    File delete=new File(output); 
		    if(delete.exists())
		        delete.delete();
		    
		    try{
		    	OutputStream myOutput = new FileOutputStream(output);
		    	AssetManager am = context.getAssets();
		    	
		    	// Example: north reads scut_n_mbtiles.1 through scut_n_mbtiles.47 and appends them
		    	// in that order into scut_n.mbtiles; a missing part or write error returns false
		    	// and leaves whatever was written so far.
		    	for(int i=1;i<partnum+1;i++){
		    	    InputStream myInput = am.open(db+"."+i); 				
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
						}
					myOutput.flush();
					myInput.close();
		    	}	
			   	myOutput.close();
			   	return true;
		    }catch(Exception e){
				e.printStackTrace();
				return false;
		    }
		}
		public void deleteMbtiles(int num){
			File f_n;
			File f_s;
			
			if(num==1){
				f_n=new File(getSDcardFilepath(mbtile_n));
				if(f_n.exists()){
					f_n.delete();
				}	
			}else{
				f_s=new File(getSDcardFilepath(mbtile_s));
                if(f_s.exists()){
					f_s.delete();
                }
			}	
		}	
}
