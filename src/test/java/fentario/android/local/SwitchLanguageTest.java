package fentario.android.local;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import fentario.android.OtherPhone;

/** Switch the language in Settings: after the restart the app asks for, the welcome and login pages speak it. */
public class SwitchLanguageTest {

	@Test
	public void restartShowsTheNewLanguage() throws Exception {
		final File data = Files.createTempDirectory("phone").toFile();
		try (OtherPhone first = new OtherPhone(data)) {
			first.Do("tap Settings");
			assertTrue(first.Do("tap Language").contains("  - русский\n"));
			final String s = first.Do("tap русский");
			assertTrue(s, s.contains("-- toast: The language change will not totally take effect until you restart this application")
					&& s.contains("- Language | русский\n"));
		}
		try (OtherPhone next = new OtherPhone(data)) {
			assertTrue(next.first, next.first.contains("  - Войти\n  - Регистрация\n  - Настройки\n  - Выход\n"));
			final String s = next.Do("tap Войти");
			assertTrue(s, s.contains("  Имя пользователя:\n") && s.contains("  Пароль:\n") && s.contains("  Автоматический вход\n")
					&& s.contains("  [ОК]\n  [Отмена]\n"));
		}
	}
}
