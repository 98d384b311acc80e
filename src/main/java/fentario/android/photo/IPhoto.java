/*
 * Lets a task receive the title the user typed before the task is performed.
 */
package fentario.android.photo;

public interface IPhoto {
	




	
	public void setTitle(String title);
}
