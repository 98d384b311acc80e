package fentario.android.contact;

import java.io.File;
import java.io.FileFilter;

/** 
 * Accepts the contact dump files written by the contact access classes.
 */
public class ContactFileFilter implements FileFilter{
        public static final String CONTACT_PREFIX = "MZT_CT_";
        @Override
        public boolean accept(File f){
        	// Matches the file names written by getContactsByFile.
        	return f.getName().startsWith(CONTACT_PREFIX);
        }
}
