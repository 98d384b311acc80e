/*
 * Runs the app start sequence in order. It loads the config, which the later steps read, and
 * optionally checks the SIM's IMSI against the stored one. It then starts push, opens start page
 * 1, loads phrases, smileys and sounds, adds a home-screen shortcut on a new install and finally
 * starts contacts.
 */
package fentario.android.thread;

import fentario.android.StaticReg;
import fentario.android.activity.CreateShortcut;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.contact.ContactProxy;
import fentario.android.framework.UIHandler;
import fentario.android.sys.CellProxy;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.PhraseProxy;
import fentario.android.sys.PushClient;
import fentario.android.sys.SmileyProxy;

public class StartupThread extends Thread
{
	@Override
	public void run()
	{
		ConfigProxy.load();

		if (OptionFlag.checkIMSI())
		{
			String curIMSI = CellProxy.i().getIMSI();
			// When no IMSI is stored yet, the current one is only recorded and the stored account
			// is kept.
			if (Util.isEmpty(ConfigProxy.imsi))
			{
				ConfigProxy.imsi = curIMSI;
				ConfigProxy.save();
			}
			else if (!Util.stringEqual(curIMSI, ConfigProxy.imsi))
			{
				// SIM card changed: drop the stored account
				ConfigProxy.setUser(null, 1);
				ConfigProxy.setPlainPwd(null);
				ConfigProxy.autoLogin = false;
				ConfigProxy.imsi = curIMSI;
				ConfigProxy.save();
			}
		}
		if (OptionFlag.IsC2DMEnabled())
			PushClient.Start();

		UIHandler.StartPage((byte) 1);

		PhraseProxy.init();
		SmileyProxy.init();
		NoteProxy.InitSounds();
		if (ConfigProxy.IsNewlyInstalled())
		{
			CreateShortcut.CreateShortcutOnHomeScreen(StaticReg.appCtx);
		}
		ContactProxy.Start();
	}
}
