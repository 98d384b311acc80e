/*
 * Plain holder for a photo's title, description, file path and whether it has a header.
 */
package fentario.android.feeds2;

public class PhotoInfo {
	public String fTitle = "";
	public String fDescription = "";
	public String filePath = "";

	public boolean fHasHeader = false;

	public PhotoInfo(String title, String desc, String file, boolean hasHeader) {
		fTitle = title;
		fDescription = desc;
		filePath = file;
		fHasHeader = hasHeader;
	}
}
