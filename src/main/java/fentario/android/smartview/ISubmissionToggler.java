/*
 * Contract reporting whether something is submittable and which submission method it uses.
 */
package fentario.android.smartview;

public interface ISubmissionToggler {
	public boolean IsSubmittable();
	public String GetSubmissionMethod();
}
