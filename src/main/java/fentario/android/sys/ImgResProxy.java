package fentario.android.sys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Hashtable;

import fentario.android.StaticReg;

public class ImgResProxy
{
	private static ImgResProxy gInstance;
	private static Hashtable<Integer,Bitmap> fBuffedImages;
	private ImgResProxy()
	{
		fBuffedImages = new Hashtable<Integer,Bitmap>();
	}
	
	public static ImgResProxy I()
	{
		if(gInstance == null)
		{
			gInstance = new ImgResProxy();
		}
		return gInstance;
	}
	
	public Bitmap GetResImgById(int id)
	{
		Bitmap rValue = fBuffedImages.get(id);
		if(rValue == null)
		{
			rValue = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), id);
			if(rValue != null)
			{
				fBuffedImages.put(id, rValue);
			}
		}
		return rValue;
	}
}
