/*
 * Holds four shared slide animations that init(width) builds. The getters return null until init
 * has run. With width 480, leftIn goes 480→0, leftOut 0→-480, rightIn -480→0 and rightOut 0→480.
 */
package fentario.android.slide;

public class SlideProxy {
	public static final int durMiSec = 400;
	private static LeftSlide leftIn = null;
	private static LeftSlide leftOut = null;
	private static RightSlide rightIn = null;
	private static RightSlide rightOut = null;

	public static void init(int width){
		leftIn = new LeftSlide(width,width);
		leftOut = new LeftSlide(0,width);
		rightIn = new RightSlide(0-width,width);
		rightOut = new RightSlide(0,width);
	}
	public static LeftSlide getLeftIn(){
		return leftIn;
	}
	public static LeftSlide getLeftOut(){
		return leftOut;
	}
	public static RightSlide getRightIn(){
		return rightIn;
	}
	public static RightSlide getRightOut(){
		return rightOut;
	}
}
