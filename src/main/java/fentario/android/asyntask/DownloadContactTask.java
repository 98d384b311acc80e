/*
 * Parses a downloaded contact list from the reader given to setSrc, which must be called before
 * perform. It builds MoContact objects and passes them to ContactProxy along with the progress
 * weights. It then runs the stored command and stops the progress dialog.
 */
package fentario.android.asyntask;

import java.io.IOException;
import java.util.LinkedList;

import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.contact.ContactProxy;
import fentario.android.contact.MoContact;
import fentario.android.local.dialog.MoProgress;
import fentario.android.log.MoLog;

public class DownloadContactTask extends BaseTask {
	/**
	 * The two weights split the progress bar 20/80 between receiving the data and writing the
	 * contacts.
	 */
	public static final int REQUEST_WEIGHT = 20;
	public static final int WRITING_WEIGHT = 80;

	private BytesReader br = null;
	private int prgId = -1;

	public DownloadContactTask(int pageId, int progressId) {
		super(DOWNLOAD_CONTACT_TASK);
		prgId = progressId;
		fPageId = pageId;
	}

	@Override
	public void perform() {
		MoProgress.updateProgress(prgId, REQUEST_WEIGHT);
		try {
			// A leading int is skipped, then a short gives the number of contacts.
			br.readInt();
			int cnt = br.readShort();
			MoContact ct;
			LinkedList<MoContact> list = new LinkedList<MoContact>();
			for (int i = 0; i < cnt; i++) {
				ct = new MoContact();

				// contact id, not used
				br.readVarchar();
				// Each contact holds a count of fields, and each field starts with a type byte.
				// Types 2 to 6 fill named fields, and a repeated type overwrites the earlier
				// value. Any other type is skipped by its short length; for example, type 7 with
				// length 10 skips 10 bytes.
				int fCnt = br.readByte();
				byte fType;
				for (int j = 0; j < fCnt; j++) {
					fType = (byte) br.readByte();
					switch (fType) {
					case 3:
						ct.name = br.readShortString();
						break;
					case 4:
						ct.mobile = br.readShortString();
						break;
					case 5:
						ct.home = br.readShortString();
						break;
					case 6:
						ct.office = br.readShortString();
						break;
					case 2:
						ct.email = br.readShortString();
						break;
					default:
						int len = br.readShort();
						br.skip(len);
						break;
					}
				}
				list.add(ct);
			}
			// The reader is closed and dropped before the contacts are written, so its buffer can
			// be collected during the long write.
			br.close();
			br = null;
			ContactProxy.addContact(list, prgId, REQUEST_WEIGHT,	WRITING_WEIGHT);

			System.gc();
		} catch (ParseException e) {
			MoLog.e("[Download Contact]", "Parse Exception", e);
		} catch (IOException e) {
			MoLog.e("[Download Contact]", "IO Exception", e);
		}

		// Reached even after a parse or IO error, so the command runs and the dialog closes;
		// contacts are only added when parsing finished.
		CMDWrapper.executeCmds(fPageId, str, null, 5);
		MoProgress.stop(prgId);
	}

	public final void setSrc(BytesReader brd) {
		br = brd;
	}

	@Override
	public void clear() {
		super.clear();
		br = null;
	}
}
