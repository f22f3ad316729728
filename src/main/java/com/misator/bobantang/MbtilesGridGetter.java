/*
 * Looks up the name of the map feature under a pixel by reading the UTFGrid data stored in a
 * SQLite map file, which is opened read-only. get_point_name fetches the compressed grid blob for
 * one tile and inflates it with unZip into JSON text. It reads the character at the pixel's row
 * and column and turns it into a key number with decode_id. It then queries grid_data for that
 * key's JSON and returns its name field. The database handle stays open until close is called;
 * finalize also calls close.
 */
package com.misator.bobantang;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MbtilesGridGetter
{
	private SQLiteDatabase db;
	private File dbpath;

	public MbtilesGridGetter(Context context,File f)
	{
		this.db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null,
				SQLiteDatabase.OPEN_READONLY);
		this.dbpath = f;
	}

	public void close()
	{
		this.db.close();
	}
	public SQLiteDatabase getDB(){
		return this.db;
	}

	/**
	 * x, y and z pick the tile by column, row and zoom, while Y selects a row string of the grid
	 * and X a character within it. Returns null when the tile row or the key row is absent; an X
	 * or Y out of range throws from the array access.
	 */
	public String get_point_name(int x,int y,int z,int X,int Y) throws JSONException, UnsupportedEncodingException
	{	
		String x1 = Integer.toString(x);
		String y1 = Integer.toString(y);
		String z1 = Integer.toString(z);

		Cursor c = this.db.rawQuery("select grid from grids where tile_column=? and tile_row=? and zoom_level=?", new String[]{x1,y1,z1});
		String key_name;
		//获取查询结果
		if (!c.moveToFirst()) 
		{
			c.close();
			key_name = null;
		}
		else
		{
			byte[] bb = c.getBlob(c.getColumnIndex("grid"));
			c.close();
			
			//uncompress
			String utf8String;
			// The placeholder texts set on failure are not JSON objects, so the JSONObject
			// constructor below throws JSONException to the caller in those cases.
			try 
			{
				utf8String = unZip(bb);
				if (utf8String == null) 
				{
				   utf8String="null";
				}
			} catch (IOException e) 
			{
				utf8String = "can't get";
				e.printStackTrace();
			} 
			catch (DataFormatException e) 
			{
				utf8String = "can't get";
				e.printStackTrace();
			}

			JSONObject jsonObject = new JSONObject(utf8String);
			JSONArray jsonarray = jsonObject.getJSONArray("grid");
			String key_data = jsonarray.getString(Y);
			char[] keyid_char= key_data.toCharArray();
			int keyid = (int)keyid_char[X];
			int keyid_name = this.decode_id(keyid);
			
			//现在要根据key_name从grid_data中取出json文件，并获取其中name的值
			String key_name2 = Integer.toString(keyid_name);
			
			c = this.db.rawQuery("select key_json from grid_data where tile_column=? and tile_row=? and zoom_level=? and key_name=?",  new String[]{x1,y1,z1,key_name2});
			
			if (!c.moveToFirst()) 
			{
		        c.close();
		        key_name = null;
			}
			else
			{
				String json_text = c.getString(c.getColumnIndex("key_json"));
				c.close();
				JSONObject jsonObj = new JSONObject(json_text);
				key_name = jsonObj.getString("name");				
			}
	     
		}
		return key_name;		
	}

	//将UTFGrid中的字符编码还原为key序号
	private int decode_id(int id) 
	{
		// Reverses a character encoding that skips codes 34 and 92: 'A' (65) is at least 35, so it
		// becomes 64, and 64 - 32 gives 32; code 93 drops twice to 91, giving 59.
		int  _id=0 ;
		if (id>=93)
		{
			id = id-1;
		}
		if (id>=35)
		{
			id = id-1;
		}
		_id= id - 32;
		return _id;
	}
	public String unZip(byte[] a) throws DataFormatException, IOException 
	{
		Inflater decompresser = new Inflater();
		decompresser.setInput(a);
		 
		byte[] decompressedData=new byte[65534];
	    String utf8String ;
	    int count;
	    
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Inflates in chunks of up to 65534 bytes and appends each chunk, stopping once inflate
		// returns 0.
		while ((count = decompresser.inflate(decompressedData)) != 0)
		{
			buf.write(decompressedData, 0, count);	
		}
		decompresser.end();
		utf8String = new String(buf.toByteArray(), "UTF-8");
		return utf8String;
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		this.close();
	}

	
}
